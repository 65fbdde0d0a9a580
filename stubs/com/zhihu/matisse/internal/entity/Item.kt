// Stand-in for the Matisse image picker's media item, which cannot be had here: contentUri is its
// content Uri.
package com.zhihu.matisse.internal.entity

import android.net.Uri

class Item(val contentUri: Uri)

// Stand-in for the Matisse image picker's album, which cannot be had here: the stand-in picker
// lists one album, all the device's images.
package com.zhihu.matisse.internal.entity

class Album

// Stand-in for the tooltip library's callback, which cannot be had here: a(target) is called when
// the tooltip (i.a.a.b_2) goes away.
package i.a.a.j

import android.view.View

interface b_2 {
    fun a(target: View?)
}

// Stand-in for ML Kit's Segmentation entry point (short name as the app writes it): a(options)
// gives the segmenter client.
package c.b.d.a.c

object a_2 {
    fun a(options: c.b.d.a.c.d.a_2) = c_2(options)
}

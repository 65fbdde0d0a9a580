// Stand-in for the image picker library's album, which cannot be had here: the stand-in picker
// lists one album, all the device's images.
package c.e.a.n.a

class a_2

/*
 * Starts segmentation of the image at a path and reports to the listener.
 */
package app.segment

interface Segmenter {
    fun segment(path: String, segmentListener: SegmentListener)
}

/*
 * Contract that lets material fragments reach the host's ResourceRepository.
 */
package judi.com.kottlinbase.ui.material

import judi.com.kottlinbase.ui.BaseView
import judi.com.kottlinbase.ui.depper.ResourceRepository

interface MaterialView : BaseView {
    val presenter: ResourceRepository
}

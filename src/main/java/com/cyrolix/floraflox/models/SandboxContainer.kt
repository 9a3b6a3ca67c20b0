/*
 * Mutable state of one sandbox row: its type, status, display number, optional image and serial
 * id, which starts as "0".
 */
package com.cyrolix.floraflox.models

import android.graphics.Bitmap
import com.cyrolix.floraflox.utils.Constants

class SandboxContainer {
    var type: Constants.SandboxContainerType = Constants.SandboxContainerType.DELETE
    var status: Constants.SandboxContainerStatus = Constants.SandboxContainerStatus.BACKGROUND
    var number: String = ""
    var image: Bitmap? = null
    var serialNumberId: String = "0"
}

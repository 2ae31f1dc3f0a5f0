package com.wellazo

import android.net.Uri

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * System photo picker; returns a content Uri for the chosen image.
   */
  private val visualPicker: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
    ActivityResultContracts.PickVisualMedia()
  ) { uri -> finishImagePick(uri) }

  /**
   * Used when the system photo picker is unavailable or fails to launch.
   */
  private val contentPicker: ActivityResultLauncher<String> = registerForActivityResult(
    ActivityResultContracts.GetContent()
  ) { uri -> finishImagePick(uri) }

  /**
   * Only one pick can be pending. A new pickImage replaces the earlier callback, which is then
   * never called.
   */
  private var pendingImagePick: ((Uri?) -> Unit)? = null

  /**
   * Launches the system gallery. [callback] receives the picked content Uri,
   * or null when the user cancels.
   */
  fun pickImage(callback: (Uri?) -> Unit) {
    // The callback is stored before launch so the result handler can find it.
    pendingImagePick = callback
    try {
      if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
        visualPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
      } else {
        contentPicker.launch("image/*")
      }
    } catch (e: Exception) {
      // Fall back to the older picker if the photo picker can't launch.
      try {
        contentPicker.launch("image/*")
      } catch (inner: Exception) {
        // The callback is cleared so a stale one can't fire later. The error is then passed on to
        // the caller.
        pendingImagePick = null
        throw inner
      }
    }
  }

  private fun finishImagePick(uri: Uri?) {
    // The callback is cleared before it is invoked, so it can start another pick.
    val callback = pendingImagePick
    pendingImagePick = null
    callback?.invoke(uri)
  }

  override fun getMainComponentName(): String = "Wellazo"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    )
}

/*
 * Builds form-encoded name=value& fragments, writing null values as empty strings.
 */
package com.app.dsr_patient.utility

object ServiceUtility {
  fun checkNull(value: Any?): String = value?.toString() ?: ""

  fun addToPostParams(name: String, value: String?): String = "$name=${checkNull(value)}&"
}

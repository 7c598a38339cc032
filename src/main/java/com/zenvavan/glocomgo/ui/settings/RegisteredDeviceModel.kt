/*
 * Immutable record of one registered device, used by the list and the info dialog.
 */
package com.zenvavan.glocomgo.ui.settings

data class RegisteredDeviceModel(val type : DeviceType, val deviceName : String, val ipAddrAndPort : String, val countryCode : String){

    enum class DeviceType{
        MOBILE,
        DESKTOP,
        WEB,
        DESKPHONE
    }
}

/*
 * Shows the user's registered devices as rows in a RecyclerView, each with an icon chosen by
 * device type and the device name. onCreateViewHolder inflates a row and onBindViewHolder fills it
 * through bind. A tap on a row's info icon hands that row's model to the listener given at
 * construction. updateDevices swaps in a whole new list and redraws every row.
 */
package com.zenvavan.glocomgo.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.snetconnect.mobile6.R

/**
 * The callback is shared by all holders, which reach it because the holder is an inner class;
 * devices is replaced only as a whole by updateDevices.
 */
class RegisteredDeviceAdapter(private var devices : List<RegisteredDeviceModel>, private var callback : OnDeviceInfoClickListener) : RecyclerView.Adapter<RegisteredDeviceAdapter.RegisteredDeviceViewHolder>(){

    interface OnDeviceInfoClickListener {
        fun onDeviceInfoClick(registeredDeviceModel: RegisteredDeviceModel)
    }

    override fun onBindViewHolder(holder: RegisteredDeviceViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisteredDeviceViewHolder {
        val inflated = LayoutInflater.from(parent.context).inflate(R.layout.view_profile_registered_device, parent, false)

        return RegisteredDeviceViewHolder(inflated)
    }

    fun updateDevices(registeredDevices: List<RegisteredDeviceModel>){
        this.devices = registeredDevices
        // The new list is not compared with the old one, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    inner class RegisteredDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        private val clientIcon : ImageView = itemView.findViewById(R.id.activityProfileRegisteredDevicesImageViewClientIcon)
        private val clientName : TextView = itemView.findViewById(R.id.activityProfileRegisteredDevicesTextViewClientName)
        private val deviceInfoIcon : View = itemView.findViewById(R.id.activityProfileRegisteredDevicesImageViewDeviceInfo)
        /**
         * This stays null until the first bind, so a tap before then does nothing. Holders are
         * reused, so each bind overwrites it and a tap always reports the model the row currently
         * shows.
         */
        private var registeredDevice : RegisteredDeviceModel? = null

        init {
           // The listener is attached once, when the holder is created, rather than on every bind.
           deviceInfoIcon.setOnClickListener { performDeviceInfoClick() }
        }

        private fun performDeviceInfoClick(){
            registeredDevice?.let { callback.onDeviceInfoClick(it) }
        }

        fun bind(registeredDeviceModel: RegisteredDeviceModel){
            registeredDevice = registeredDeviceModel
            // The four device types each map to their own drawable, and a reused row's old icon is
            // replaced here.
            when(registeredDeviceModel.type){
                RegisteredDeviceModel.DeviceType.DESKTOP ->  clientIcon.setImageResource(R.drawable.ic_device_desktop)
                RegisteredDeviceModel.DeviceType.MOBILE ->  clientIcon.setImageResource(R.drawable.ic_device_mobile)
                RegisteredDeviceModel.DeviceType.WEB ->  clientIcon.setImageResource(R.drawable.ic_device_web)
                RegisteredDeviceModel.DeviceType.DESKPHONE ->  clientIcon.setImageResource(R.drawable.ic_device_deskphone)

            }
            clientName.text = registeredDeviceModel.deviceName
        }
    }
}

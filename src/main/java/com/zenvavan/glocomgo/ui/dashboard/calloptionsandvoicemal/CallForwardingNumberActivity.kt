package com.zenvavan.glocomgo.ui.dashboard.calloptionsandvoicemal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calls.ui.CallForwardingAdapter
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R

/**
 * Lists the profile's phone numbers for the call forwarding dialog. The picked number goes back
 * as RESULT_OK with the "PHONE_NUMBER" extra.
 */
class CallForwardingNumberActivity : AppCompatActivity(), CallForwardingAdapter.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.set_call_forwarding_number)
        val adapter = CallForwardingAdapter(this)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        setContentView(list)
        adapter.numbers = App.getInstance().profile.phoneNumbers.map { it.phoneNumber }
    }

    override fun onItemClick(number: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("PHONE_NUMBER", number))
        finish()
    }
}

/*
 * Shows a contact form whose name, email and message fields are bound in onCreateView, and logs a
 * screen event when the fragment is created. A tap on the send text runs onSubmitTapped, which
 * validates the fields, shows the loader and enqueues the contact request with onContactSubmitted
 * as its callback. That callback always hides the loader, clears the form only on a success status
 * and shows whatever message the server returned.
 */
package com.telnodex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.api.RetrofitClient
import com.telnodex.common.FlurryEvent
import com.telnodex.models.GenericResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Contact : AppFragment() {

    var contact_ed_name : EditText? = null
    var contact_ed_email : EditText? = null
    var contact_ed_message : EditText? = null
    var contact_text_send : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Log Screen
        FlurryEvent.LogEvent("Contact us")

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)

        bindInnerHeader(view, "Contact", false)

        contact_ed_name = view.findViewById<EditText>(R.id.contact_ed_search)
        contact_ed_email = view.findViewById<EditText>(R.id.contact_ed_email)
        contact_ed_message = view.findViewById<EditText>(R.id.contact_ed_message)
        contact_text_send = view.findViewById<TextView>(R.id.contact_text_send)
        contact_text_send?.setOnClickListener(onButtontap)
        return view
    }

    /**
     * Kept as a field so the same listener instance is attached each time the view is recreated.
     */
    var onButtontap = View.OnClickListener {
        onSubmitTapped()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one toast appears; for
     * example, name "A" with an empty email shows "Email can not be blank" and sends nothing.
     */
    fun onSubmitTapped() {

            if (contact_ed_name?.text.toString().length == 0) {
                Toast.makeText(activity, "Name can not be blank", Toast.LENGTH_LONG).show()
                return
            }
            if (contact_ed_email?.text.toString().length == 0) {
                Toast.makeText(activity, "Email can not be blank", Toast.LENGTH_LONG).show()
                return
            }
            // Format is checked only after the blank check, so an empty email never reaches
            // isEmailValid.
            if (Constants.isEmailValid(contact_ed_email?.text.toString())==false) {
                Toast.makeText(activity, "Enter valid email", Toast.LENGTH_LONG).show()
                return
            }
            if (contact_ed_message?.text.toString().length == 0) {
                Toast.makeText(activity, "Message can not be blank", Toast.LENGTH_LONG).show()
            return
        }


        //Call Api here
        showLoader()
        // The call is asynchronous; the loader stays visible until onContactSubmitted hides it on
        // either path.
        RetrofitClient.getInstance()
            .contact(contact_ed_name?.text.toString(), contact_ed_email?.text.toString(), contact_ed_message?.text.toString())
            .enqueue(onContactSubmitted)
    }

    /**
     * onFailure covers transport errors where no response arrived; onResponse also receives
     * non-success HTTP replies, whose body is null.
     */
    var onContactSubmitted = object : Callback<GenericResponse> {
        override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
            hideLoader()
            Toast.makeText(activity, "Something happend wrong", Toast.LENGTH_LONG).show()
        }

        override fun onResponse(call: Call<GenericResponse>, response: Response<GenericResponse>) {
            hideLoader()
          // With a null body or any status other than 1, the fields keep their text so the user
          // can retry.
          if( response.body()?.status == 1){
              contact_ed_name!!.setText("")
              contact_ed_email!!.setText("")
              contact_ed_message!!.setText("")

          }
            // The server message is toasted whatever the status, but a null body or an empty msg
            // shows nothing.
            if(!response.body()?.msg.isNullOrEmpty()){
                Toast.makeText(activity, response.body()?.msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}

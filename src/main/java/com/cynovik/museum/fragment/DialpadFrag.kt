/*
 * A numeric keypad that only accepts input matching the number pad code of some region on any
 * floor of the guide taken from the host activity. Digit and delete buttons build a candidate
 * string and pass it to checkValue, which writes it into tvResult only if it equals a code or
 * begins one. An exact match enables the checkmark, which hands the trimmed value to the activity
 * and resets the pad half a second later. The host must be IndoorGuideActivity, and onAttach must
 * run before any button press, since guide is read there.
 */
package com.cynovik.museum.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.cynovik.guide.R
import com.cynovik.museum.IndoorGuideActivity
import com.cynovik.sdk.core.model.indoor.IndoorGuide
import org.apache.commons.lang3.StringUtils

class DialpadFrag : Fragment() {
    private var guide: IndoorGuide? = null
    private var btnCheckmark: View? = null
    var tvResult: TextView? = null

    /**
     * Opaque green tint applied to both the result field and the checkmark on an exact match.
     */
    private val rightColor = Color.argb(255, 14, 181, 46)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        guide = (context as IndoorGuideActivity).guide
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialpad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvResult = view.findViewById(R.id.tvResult)
        btnCheckmark = view.findViewById(R.id.btn_checkmark)
        // Stays disabled until checkValue finds an exact code match.
        btnCheckmark!!.isEnabled = false

        btnCheckmark!!.setOnClickListener {
            val activity = requireActivity() as IndoorGuideActivity
            activity.activateNumberPad(tvResult!!.text.toString().trim())
            it.postDelayed({
                // With an empty value, any non-null code counts as a prefix, so the display clears
                // and the checkmark is disabled again.
                checkValue("")
            }, 500)
        }

        view.findViewById<View>(R.id.btn_delete).setOnClickListener {
            val text = tvResult!!.text
            // Removes the last character; empty text stays empty.
            tvResult!!.text =
                if (text.isNotEmpty()) text.subSequence(0, text.length - 1) else ""

            checkValue(tvResult!!.text.toString())
        }

        val numberIds = arrayOf(
            R.id.btn_number0,
            R.id.btn_number1,
            R.id.btn_number2,
            R.id.btn_number3,
            R.id.btn_number4,
            R.id.btn_number5,
            R.id.btn_number6,
            R.id.btn_number7,
            R.id.btn_number8,
            R.id.btn_number9
        )
        for (i in numberIds.indices) {
            val button = view.findViewById<TextView>(numberIds[i])
            button.setOnClickListener {
                // The digit is appended to a copy only; checkValue decides whether tvResult shows
                // it.
                val newValue =
                    tvResult!!.text.toString().trim() + button.text.toString().trim()
                checkValue(newValue)
            }
        }
    }

    fun checkValue(currentValue: String) {
        // Set when the typed value is the beginning of some region's number pad code
        var hasPreFix = false
        // The first exact match returns at once, so with codes "12" and "123", typing "12" enables
        // the checkmark even though "123" is still reachable.
        for (item in 0 until guide!!.floorNumber) {
            val floor = guide!!.getFloor(item)
            for (region in floor.regions) {
                val numberPad = region.numberPad
                // A region without a number pad yields null, which StringUtils.equals and
                // startsWith compare without throwing and never match.
                val strNumberPadCode = numberPad?.toString()
                if (StringUtils.equals(strNumberPadCode, currentValue)) {
                    tvResult!!.text = currentValue
                    btnCheckmark!!.isEnabled = true
                    ViewCompat.setBackgroundTintList(
                        tvResult!!, ColorStateList.valueOf(rightColor)
                    )
                    ViewCompat.setBackgroundTintList(
                        btnCheckmark!!, ColorStateList.valueOf(rightColor)
                    )

                    return
                } else if (StringUtils.startsWith(strNumberPadCode, currentValue)) {
                    hasPreFix = true
                }
            }
        }
        // Reached only when nothing matched exactly, so the checkmark tint is cleared.
        ViewCompat.setBackgroundTintList(btnCheckmark!!, null)

        if (hasPreFix) {
            tvResult!!.text = currentValue
            btnCheckmark!!.isEnabled = false
            // Tint 0 is fully transparent, removing any earlier colour.
            ViewCompat.setBackgroundTintList(
                tvResult!!, ColorStateList.valueOf(0)
            )
        } else {
            // The value is rejected and tvResult keeps its old text: with codes "12" and "34" and
            // "1" shown, pressing 3 gives "13", which flashes red and leaves "1".
            ViewCompat.setBackgroundTintList(
                tvResult!!, ColorStateList.valueOf(Color.RED)
            )

            // Clears the red flash after 500 ms.
            tvResult!!.postDelayed({
                ViewCompat.setBackgroundTintList(
                    tvResult!!, ColorStateList.valueOf(0)
                )
            }, 500)
        }
    }
}

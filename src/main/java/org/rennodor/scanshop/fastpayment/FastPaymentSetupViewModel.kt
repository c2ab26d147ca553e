/*
 * Holds the state of the fast payment setup screen as observable fields for data binding and the
 * hosting activity. Only index and url survive parceling, written and read in that order. The
 * network client, settings and close callback must therefore be supplied again through init and
 * setCloseCallback after recreation, and loading and finished start over as false.
 */
package org.rennodor.scanshop.fastpayment

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient

class FastPaymentSetupViewModel : Parcelable {
    private var networkClient: TNetworkClient? = null
    private var settings: TSettingsClient? = null
    private var closeCallback: (() -> Unit)? = null

    // data bindings
    val index = ObservableInt(0) // 0: setup offer, 1: payment page
    val url = ObservableField("")
    val loading = ObservableBoolean(false)
    val finished = ObservableBoolean(false)

    constructor()

    constructor(parcel: Parcel) : this() {
        index.set(parcel.readInt())
        url.set(parcel.readString())
    }

    /**
     * call close callback
     */
    fun runCloseCallback() {
        if (closeCallback != null) {
            closeCallback!!.invoke()
        }
    }

    /** "set up" button: shows the payment page that registers the card for fast payment */
    fun onSetupClick() {
        // Switches to the payment page and shows the indicator. The first callback delivers the
        // page URL to url, and the second only clears loading.
        index.set(1)
        loading.set(true)
        networkClient?.getOnlinePaymentUrl("", true, { url.set(it) }, { _, _ -> loading.set(false) })
    }

    /** close button */
    fun onFastPaymentClick(fastPaymentActive: Boolean) = setPaymentComplete(fastPaymentActive)

    fun setPaymentComplete(fastPaymentActive: Boolean = false) {
        // Only a true argument writes the setting. False leaves any existing fast payment setting
        // untouched and just marks the flow finished.
        if (fastPaymentActive) {
            settings?.setFastPayment(true)
        }
        finished.set(true)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun init(networkClient: TNetworkClient, settings: TSettingsClient) {
        this.networkClient = networkClient
        this.settings = settings
    }

    fun setCloseCallback(closeCallback: () -> Unit) {
        this.closeCallback = closeCallback
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index.get())
        parcel.writeString(url.get())
    }

    /**
     * Named CREATOR so the Parcelable machinery finds it as the class's static creator.
     */
    companion object CREATOR : Parcelable.Creator<FastPaymentSetupViewModel> {
        override fun createFromParcel(parcel: Parcel): FastPaymentSetupViewModel {
            return FastPaymentSetupViewModel(parcel)
        }

        override fun newArray(size: Int): Array<FastPaymentSetupViewModel?> {
            return arrayOfNulls(size)
        }
    }
}

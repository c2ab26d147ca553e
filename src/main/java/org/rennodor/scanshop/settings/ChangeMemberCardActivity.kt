/*
 * Lets the user change the member card stored for the current region, either as a typed or scanned
 * card number or as a phone number, and remove the cards of other regions. onCreate shows one of
 * two input containers, wires an EditTextInstance to it and fills the region list. onResume
 * creates the network client that confirmClubcard and removeRegion use from background tasks. A
 * removal made through blank input and any card reported back by the camera are appended to
 * logEvents. finish hands that list back to the caller as the activity result.
 */
package org.rennodor.scanshop.settings

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.state.State
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByRegionCode
import form.ncore.runtime.isMembercardValid
import form.ncore.runtime.logDebug
import form.ncore.runtime.regions
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.camera.CameraActivity.RequestCode
import org.rennodor.scanshop.events.ClubcardAddEvent
import org.rennodor.scanshop.events.ClubcardEvent
import org.rennodor.scanshop.events.ClubcardRemoveEvent
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

class ChangeMemberCardActivity : NCBaseActivity() {

    /**
     * Created with the activity on the main thread, so blocks posted to it run on the UI thread;
     * background code uses it to touch views.
     */
    internal val handler: Handler = Handler()
    /**
     * Pairs of (region code, card number) for each non-empty card except the recent region's,
     * shown by regionAdapter and rebuilt by updateRegionList.
     */
    internal val regionPairs = ObservableArrayList<Pair<String, String>>()
    /**
     * Null until the first onResume, so calls made through ?. before then do nothing; replaced on
     * every resume.
     */
    internal var networkClient: TNetworkClient? = null
    private var editInstance: EditTextInstance? = null
    private var regionAdapter: ClubcardRecyclerAdapter? = null
    private var otherRegionsView: TextView? = null
    private var token: String? = null
    private var networkBlocker: NetworkBlocker? = null
    internal var settingsClient: TSettingsClient = TSettingsClient.instance

    /**
     * Persisted across recreation by the companion state saver and returned to the caller by
     * finish under "nc_clubcard_log_result".
     */
    @field:State
    var logEvents: ArrayList<ClubcardEvent> = arrayListOf()

    private val inputValidator: (String) -> Boolean = { it.isNotBlank() }

    /**
     * Returns null when the layout has no editTextId view. Otherwise it tints the field, fills it
     * through refreshValue, makes the IME Done action submit the parsed value to confirmClubcard,
     * and makes the clear button empty the field.
     */
    private fun setupEditText(editTextId: Int, clearButtonId: Int, parseValue: (String) -> String, refreshValue: (EditText) -> Unit) =
            findViewById<EditText>(editTextId)?.let { editText ->
                EditTextInstance(editText, parseValue, refreshValue)
                        .also { instance ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                editText.background?.colorFilter = PorterDuffColorFilter(getColor(R.color.uiColor), PorterDuff.Mode.SRC_IN)
                            } else {
                                editText.background?.setColorFilter(resources.getColor(R.color.uiColor), PorterDuff.Mode.SRC_IN)
                            }
                            instance.refresh()
                            editText.setOnEditorActionListener { _, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    instance.readValue().let(::confirmClubcard)
                                }
                                // Returning true consumes every editor action, not only Done.
                                true
                            }
                            findViewById<View>(clearButtonId).setOnClickListener {
                                editText.setText("")
                            }
                        }
            }

    /**
     * For non-blank input, the first entry in regions whose isMembercardValid accepts the number
     * decides where the card is added; if two regions accept it, the earlier one wins.
     */
    private fun confirmClubcard(clubCard: String) {
        // An empty input removes the card of the current region
        if (clubCard.isBlank()) {
            showWaitingIndicator()
            AsyncTask.execute {
                // The card is read before the request, so the logged ClubcardRemoveEvent names the
                // removed number even after setClubcard clears it.
                val clubcardToRemove = settingsClient.getClubcard(settingsClient.getRecentClubcard())
                networkClient?.removeClubcard(clubcardToRemove, {
                    settingsClient.setClubcard(settingsClient.getRecentClubcard(), "")
                    logEvents.add(ClubcardRemoveEvent(clubcardToRemove))
                    finish()
                }, { _, _ ->
                    handler.post {
                        toastFromResource(R.string.clubcard_remove_error)
                        hideWaitingIndicator()
                    }
                }, token)
            }
            return
        }
        regions.firstOrNull { it.isMembercardValid(clubCard) }?.let { region ->
            showWaitingIndicator()

            // Entering the card already stored for that region skips the network call and just
            // closes with the current log.
            if (clubCard == settingsClient.getClubcard(region)) {
                finish()
                return
            }
            currentFocus?.let { view ->
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            }
            // The add callbacks receive this activity, the matched region and the number.
            AsyncTask.execute {
                networkClient?.addClubcard(clubCard, ClubcardAddedCallback(this, region, clubCard),
                        ClubcardAddFailedCallback(this), token)
            }
        } ?: run {
            // No region accepted the number, so only a toast is shown and the activity stays open.
            handler.post { toastFromResource(R.string.clubcard_invalid_code) }
        }
    }

    private fun refreshEditInstance() {
        editInstance?.refresh()
    }

    /**
     * Example: with cards for A (the recent region) and B, the list holds (B's code, B's card) and
     * the label is visible; with only A's card, the list is empty and the label is hidden.
     */
    internal fun updateRegionList() {
        val clubcards = settingsClient.nonEmptyClubcards

        regionPairs.apply {
            clear()
            val recentClubcard = settingsClient.getRecentClubcard()
            addAll(clubcards.filterKeys { it != recentClubcard }.map { Pair(it.key.region, it.value) })
        }
        regionAdapter?.notifyDataSetChanged()

        otherRegionsView?.visibility = if (clubcards.size < 2) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Removes the card of a region picked in the list; the result callbacks get the region and the
     * card read here.
     */
    internal fun removeRegion(region: NCStoreRegion) {
        showWaitingIndicator()
        AsyncTask.execute {
            val clubcard = settingsClient.getClubcard(region)
            networkClient?.removeClubcard(clubcard, ClubcardRemovedCallback(this, region, clubcard),
                    ClubcardRemoveFailedCallback(this), token)
        }
    }

    /**
     * The request code is the ordinal of RequestCode.CLUBCARD, which onActivityResult compares
     * against; the token is forwarded only when one was passed in.
     */
    private fun openCamera() {
        Intent(this@ChangeMemberCardActivity, CameraActivity::class.java).apply {
            putExtra("requestCode", RequestCode.CLUBCARD as Parcelable)
            putExtra("playSound", true)
            token?.let { putExtra("clubcard_token", it) }
            startActivityForResult(this, RequestCode.CLUBCARD.ordinal)
        }
    }

    /**
     * The result is set before super.finish() so that the caller receives the event log with
     * RESULT_OK on every path that goes through finish.
     */
    override fun finish() {
        Intent().apply {
            putExtra("nc_clubcard_log_result", logEvents)
            logDebug("returning log with: ${logEvents.joinToString(transform = { it.toString() })}")
            setResult(Activity.RESULT_OK, this)
        }

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null) {
            // Only a successful camera result for the card request is handled; other results and a
            // null intent are ignored.
            if (requestCode == RequestCode.CLUBCARD.ordinal && resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("nc_clubcard_added")) {
                    logEvents.add(ClubcardAddEvent(intent.getStringExtra("nc_clubcard_added")!!))
                }
                // Posted so that the field and the list are re-read from settingsClient after this
                // callback returns.
                handler.post {
                    refreshEditInstance()
                    updateRegionList()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resetSystemBars(settingsClient)
        setContentView(R.layout.activity_change_clubcard)

        // The token is optional; without it, null is passed to the network calls and no token
        // extra goes to the camera.
        if (intent.hasExtra("nc_token")) {
            token = intent.getStringExtra("nc_token")
        }

        otherRegionsView = findViewById<TextView>(R.id.clubcard_other_regions)

        findViewById<View>(R.id.clubcard_close).setOnClickListener {
            onBackPressed()
        }

        if (TStaticConfiguration.isCardLookupEnabled) {
            (findViewById<View>(R.id.clubcard_image))?.visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.clubcard_image))?.visibility = View.GONE
        }

        // When memberCardPhone.isEnabled() returns true, the scan container is wired and the phone
        // container hidden; otherwise the phone container is used. Each branch sets editInstance
        // only if its container and field exist.
        if (TStaticConfiguration.memberCardPhone.isEnabled()) {
            findViewById<View>(R.id.membercard_container_scan)?.let { scanView ->
                editInstance = setupEditText(
                        R.id.clubcard_edit,
                        R.id.clubcard_clear,
                        { it.trim() }
                ) { editText ->
                    editText.setText(settingsClient.getClubcard(settingsClient.getRecentClubcard()))
                }

                findViewById<View>(R.id.clubcard_scan)?.setOnClickListener {
                    openCamera()
                }
                findViewById<View>(R.id.clubcard_done).setOnClickListener {
                    // apply returns the string that was read, so result is null only when
                    // editInstance is null; in that case the done button just closes.
                    editInstance?.readValue()?.apply(::confirmClubcard).also { result ->
                        if (result == null) {
                            finish()
                        }
                    }
                }
                scanView.visibility = View.VISIBLE
            }
            findViewById<View>(R.id.membercard_container_phone)?.visibility = View.GONE
        } else {
            findViewById<View>(R.id.membercard_container_scan)?.visibility = View.GONE
            findViewById<View>(R.id.membercard_container_phone)?.let { phoneView ->
                editInstance = setupEditText(
                        R.id.member_phone_number,
                        R.id.member_phone_clear,
                        { PhoneToCardNumberParser(it.filter(Char::isDigit)) }
                ) { editText ->
                    editText.setText(settingsClient.run {
                        // The stored card is shown as the account number that extractAccountNumber
                        // returns for it.
                        TStaticConfiguration.memberCardPhone.extractAccountNumber(getClubcard(getRecentClubcard()))
                    })
                }

                findViewById<View>(R.id.clubcard_done)?.setOnClickListener {
                    editInstance?.readValue()?.apply(::confirmClubcard).also { result ->
                        if (result == null) {
                            finish()
                        }
                    }
                }
                findViewById<TextView>(R.id.member_phone_number_code)?.apply {
                    text = "+${TStaticConfiguration.phoneCountryCode}"
                }

                phoneView.visibility = View.VISIBLE
            }
        }

        // Runs before the adapter exists, so regionAdapter is null and notifyDataSetChanged is
        // skipped; the adapter reads the already filled regionPairs when it is attached.
        updateRegionList()
        val recyclerView = findViewById<RecyclerView>(R.id.clubcard_region_list)
        regionAdapter = ClubcardRecyclerAdapter(
                regionPairs,
                onClick = { position ->
                    removeRegion(findByRegionCode(regionPairs[position].first))
                }
        )
        recyclerView?.adapter = regionAdapter
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; networkClient is kept and rebuilt on the next
        // resume.
        unregisterNetworkBlocker(networkBlocker)
    }

    override fun onResume() {
        super.onResume()
        networkBlocker = registerNetworkBlocker()
        // networkBlocker was just assigned from registerNetworkBlocker, and the client takes it as
        // non-null.
        networkClient = TNetworkClient(this, networkBlocker!!)
    }

    /**
     * Binds a field to how its text is parsed for submission and how it is filled from stored
     * settings.
     */
    class EditTextInstance(
            private val editText: EditText,
            private val parseValue: (String) -> String,
            private val refreshValue: (EditText) -> Unit
    ) {

        fun refresh() {
            refreshValue(editText)
        }

        fun readValue() = editText.text.toString().run(parseValue)
    }

    companion object
}

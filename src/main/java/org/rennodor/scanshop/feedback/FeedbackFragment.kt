/*
 * Runs a survey screen that loads a pack of questions and answers from the app's feedback folder
 * and shows one question at a time with fade animations. Each chosen answer is recorded into a
 * submit request, which is sent when the survey ends. onCreateView fills the request metadata and
 * starts checkFeedbackVersion, whose callback runs loadFeedback; that either picks a start
 * question or falls back to the bundled error pack. Answer clicks flow through markAnswer,
 * animateToNext and displayQuestion, and special next ids end or reload the survey. UI work is
 * posted through one Handler, and the single viewChecker runnable serves as both the question
 * timeout and the auto-close timer.
 */
package org.rennodor.scanshop.feedback

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import form.ncore.runtime.NCVersion
import form.ncore.runtime.logMessage

import java.io.File
import java.io.Serializable
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.rennodor.scanshop.feedback.models.SurveyAnswer
import org.rennodor.scanshop.feedback.models.SurveySubmitRequest
import org.rennodor.scanshop.my.BuildConfig
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.showDialogWithResAndText

class FeedbackFragment : Fragment() {

    /**
     * Set once the bundled error pack's first question is posted; while true,
     * displayQuestionByFirstAnswerId re-runs the version check instead of using the loaded pack,
     * and loadFeedback resets it on success.
     */
    private var errorFeedbackShown = false

    /**
     * -1 means no clicked answer; only values of 0 or more make displayQuestionByFirstAnswerId
     * start from an answer.
     */
    private var clickedButtonId = -1
    /**
     * Absolute path of the "feedback" folder under filesDir, set in onCreateView; question image
     * names are resolved against it.
     */
    internal var feedbackDir = ""
    private var language = ""

    private var feedbackPack: FeedbackPack? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every post and delayed timer below runs there.
     */
    private val handler = Handler()
    /**
     * The adapter receives this same list instance, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private var selectedAnswers = ArrayList<FeedbackAnswer>()

    /**
     * Stays 0 until a question is shown, so an answer marked before any display is recorded
     * against question 0.
     */
    private var currentQuestionId = 0

    /**
     * One shared runnable lets removeCallbacks cancel every pending post of it, whether the
     * question timeout or the auto-close delay scheduled it.
     */
    private val viewChecker = Runnable {
        onTimeout()
    }

    /**
     * Collects the metadata from onCreateView and one entry per marked answer, and is submitted in
     * sendLogAndCloseScreen.
     */
    private var submitRequest = SurveySubmitRequest()

    /**
     * Posted instead of run directly, so the alert runs on the handler's thread whichever thread
     * calls this.
     */
    private fun showError() {
        handler.post {
            showErrorAlert()
        }
    }

    private fun checkFeedbackVersion(onActualVersion: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            // withContext suspends, so the waiting-indicator block finishes on the main dispatcher
            // before the unpack block, which carries the callback, starts on the IO dispatcher.
            withContext(Dispatchers.Main, ShowWaitingIndicatorAction(this@FeedbackFragment))
            withContext(
                Dispatchers.IO,
                UnpackBundledSurveyAction(this@FeedbackFragment, onActualVersion)
            )
        }
    }

    private fun displayQuestion(question: FeedbackQuestion?) {
        handler.post {
            displayQuestionNow(question)
        }
    }

    private fun displayQuestionNow(question: FeedbackQuestion?) {
        // Clearing first means a null question or the single-answer path leaves the answer list
        // empty.
        selectedAnswers.clear()
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 366
        animation.fillAfter = true
        question?.let { q ->
            questionTextView.text = q.string
            q.secondString?.let {
                secondTextView.text = it
                secondTextView.visibility = View.VISIBLE
            } ?: run {
                secondTextView.visibility = View.GONE
            }
            // A missing image file sets a transparent drawable, so the previous question's picture
            // does not stay on screen.
            val file = File(feedbackDir + File.separator + q.imgFileName)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                questionImageView.setImageBitmap(bitmap)
            } else {
                questionImageView.setImageResource(android.R.color.transparent)
            }
            val list = ArrayList<FeedbackAnswer>()
            q.answerIds?.let { answerIds ->
                if (answerIds.size == 1) {
                    // A single answer is shown as a button instead of the list
                    val answ = feedbackPack?.answers?.firstOrNull { it.id == answerIds[0] }
                    if (answ != null) {
                        specialButton.setOnClickListener { onSpecialClick(answ, it) }
                        val nextId = resolveNextId(answ)
                        // Any next id other than -999, including null, shows the button. For -999
                        // with auto-close on, the button is hidden and viewChecker closes the
                        // survey after 1500 ms; otherwise the checkbox appears beside the button.
                        // For example, next id 5 shows the button, and -999 with auto-close on
                        // closes after 1.5 s.
                        if (nextId == null || nextId != -999) {
                            specialButton.visibility = View.VISIBLE
                        } else if (TSettingsClient.instance.isAutoCloseEnabled) {
                            specialButton.visibility = View.GONE
                            secondTextView.text = ""
                            handler.postDelayed(viewChecker, 1500)
                        } else {
                            dontShowAgainCheckbox.visibility = View.VISIBLE
                            specialButton.visibility = View.VISIBLE
                        }
                        specialButton.text = answ.string
                    }
                    recyclerView.visibility = View.GONE
                } else {
                    for (answerId in answerIds) {
                        // Answer ids missing from the pack are skipped, so the list can be shorter
                        // than answerIds.
                        val answer = feedbackPack?.answers?.firstOrNull { it.id == answerId } ?: continue
                        list.add(answer)
                    }
                    specialButton.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
            q.timeoutMsec?.let {
                // If both this timeout and the auto-close delay are pending, whichever fires first
                // closes the screen, and the removeCallbacks call in sendLogAndCloseScreen drops
                // the other.
                handler.postDelayed(viewChecker, it.toLong())
            }
            selectedAnswers.addAll(list)
            currentQuestionId = q.id
            viewAdapter.notifyDataSetChanged()
            parentLayout.startAnimation(animation)
        } ?: run {
            // A null question ends the survey by submitting and closing.
            sendLogAndCloseScreen()
        }
    }

    /**
     * A scanner-specific id wins when the build's SCANNER matches and that id is set; otherwise
     * the generic id is used. For example, with "zebra", nextQuestionIdZebra null and
     * nextQuestionId 4, the result is 4.
     */
    private fun resolveNextId(answer: FeedbackAnswer): Int? {
        var nextId: Int? = null
        if (BuildConfig.SCANNER == "zebra") {
            nextId = answer.nextQuestionIdZebra
        }
        if (BuildConfig.SCANNER == "android") {
            nextId = answer.nextQuestionIdAndroid
        }
        if (nextId == null) {
            nextId = answer.nextQuestionId
        }
        return nextId
    }

    private fun markAnswer(answer: FeedbackAnswer) {
        // The pair is recorded before the transition is posted, so currentQuestionId still names
        // the question being answered.
        handler.removeCallbacks(viewChecker)   // the answered question's timeout
        submitRequest.answers.add(SurveyAnswer(currentQuestionId, answer.id))

        handler.post {
            animateToNext(answer)
        }
    }

    private fun animateToNext(answer: FeedbackAnswer) {
        val nextId = resolveNextId(answer)
        var nextQuestion: FeedbackQuestion? = null
        if (nextId != null) {
            nextQuestion = feedbackPack?.questions?.firstOrNull { it.id == nextId }
            // A next question with 3 answers gives false; a missing question or one with fewer
            // than 2 answers gives true.
            val singleAnswer = (nextQuestion?.answerIds?.size ?: 0) < 2
            (activity as? FeedbackInterface)?.onFeedbackResult(singleAnswer)
            // Pointing back to the current question keeps it on screen with no fade, though the
            // answer is already recorded.
            if (nextId == currentQuestionId) {
                return
            }
        }
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 366
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                nextId?.let {
                    // Special next-question ids: -999 closes the survey, -888 re-checks the feedback version
                    when (it) {
                        -999 -> {
                            // Only the "android" build reports the finished survey to
                            // FeedbackActivity before submitting.
                            if (BuildConfig.SCANNER == "android") {
                                FeedbackActivity.onSurveyFinished(requireActivity())
                            }
                            sendLogAndCloseScreen()
                        }
                        -888 -> checkFeedbackVersion(
                            LoadFeedbackAction(this@FeedbackFragment)
                        )
                        else -> displayQuestion(nextQuestion)
                    }
                } ?: run {
                    displayQuestion(null)
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationStart(animation: Animation?) {}
        })
        // fillAfter keeps the layout faded out until displayQuestionNow starts its fade-in
        // animation.
        animation.fillAfter = true
        parentLayout.startAnimation(animation)
    }

    /**
     * Bound in onCreateView; using any of these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var secondTextView: TextView
    private lateinit var questionImageView: ImageView
    private lateinit var specialButton: Button
    private lateinit var dontShowAgainCheckbox: AppCompatCheckBox
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var feedback_scrollView: ScrollView
    private lateinit var questionTextView: TextView

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var settings: TSettingsClient

    companion object {
        /**
         * Only non-null arguments are stored; onCreateView turns a missing clickedButtonId into -1
         * and a missing surveyArgs into an empty store number.
         */
        fun newInstance(clickedButtonId: Int? = null, surveyArgs: String? = null) =
            FeedbackFragment().apply {
                arguments = Bundle().apply {
                    if (clickedButtonId != null) {
                        putInt("clickedButtonId", clickedButtonId)
                    }
                    if (surveyArgs != null) {
                        putString("surveyArgs", surveyArgs)
                    }
                }
            }
    }

    fun sendLogAndCloseScreen() {
        // Replaces the version set in onCreateView with the setting parsed through NCVersion,
        // which picks up any version stored by the loaders.
        submitRequest.feedbackVersion =
            NCVersion.parse(TSettingsClient.instance.feedbackVersion).toString()
        // Both callbacks are empty, so the outcome of the submission does not change what this
        // method does next.
        FeedbackDownloader.submitSurvey(settings.serverUrl,
            submitRequest,
            {},
            {}
        )

        handler.removeCallbacks(viewChecker)
        (activity as? FeedbackInterface)?.onFeedbackDismissed()
        feedback_scrollView.visibility = View.GONE
    }

    internal fun loadErrorFeedback() {
        // The bundled error pack is unzipped into the same folder as downloaded packs, and the
        // pack is reloaded from there only when the current pack has no questions.
        FeedbackDownloader.unzipErrorVersionFeedback(
            requireActivity().assets.open("feedback_err.zip"),
            feedbackDir
        )
        if (feedbackPack?.questions.isNullOrEmpty()) {
            feedbackPack = FeedbackDownloader.loadFeedbackPack(feedbackDir, language)
        }
        logMessage("Display error feedback $feedbackPack")

        // With a pack, the waiting indicator is hidden even when it has no questions; without one,
        // the version becomes "_err" and the error alert hides the indicator itself.
        feedbackPack?.let { nnFp ->
            settings.feedbackVersion = nnFp.version
            if (nnFp.questions.isNotEmpty()) {
                handler.post {
                    showFirstErrorQuestion(nnFp)
                }
                errorFeedbackShown = true
            } else {
                showError()
            }
            handler.post {
                hideWaitingAfterError()
            }
        } ?: run {
            settings.feedbackVersion = "_err"
            showError()
        }
    }

    private fun showFirstErrorQuestion(nnFp: FeedbackPack) {
        (activity as? FeedbackInterface)?.onFeedbackResult(true)
        // Shows the pack's first question by list position, not the question with id 0.
        displayQuestion(nnFp.questions[0])
    }

    private fun hideWaitingAfterError() {
        (activity as? AppCompatActivity)?.hideWaitingIndicator()
    }

    private fun hideWaitingAfterLoad() {
        (activity as? AppCompatActivity)?.hideWaitingIndicator()
    }

    private fun showErrorAlert() {
        (activity as? AppCompatActivity)?.hideWaitingIndicator()
        (activity as? AppCompatActivity)?.showDialogWithResAndText(R.string.error, null,
            DismissFeedbackAction(this))
    }

    internal fun loadFeedback() {
        // A null pack sends control to the bundled error pack, and its version is marked "_err"
        // first.
        feedbackPack = FeedbackDownloader.loadFeedbackPack(feedbackDir, language)
        logMessage("Display feedback $feedbackPack")
        feedbackPack?.let {
            settings.feedbackVersion = it.version
            errorFeedbackShown = false
            displayQuestionByFirstAnswerId(clickedButtonId)
            handler.post {
                hideWaitingAfterLoad()
            }
        } ?: run {
            settings.feedbackVersion = "_err"
            loadErrorFeedback()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The non-null assertion holds because inflate returns a View whenever it does not throw.
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)!!

        settings = TSettingsClient.instance
        feedbackDir = File(requireActivity().filesDir, "feedback").absolutePath
        language = settings.language
        // "unset" means no language was chosen, so the default locale's language is used, for
        // example "en".
        if (language == "unset") {
            language = Locale.getDefault().language.lowercase(Locale.getDefault())
        }

        view.findViewById<View>(R.id.feedback_close).setOnClickListener { closeFeedback() }

        viewManager = LinearLayoutManager(activity)
        // Taps in the answer list go straight to markAnswer.
        viewAdapter = FeedbackAnswersAdapter(selectedAnswers) {
            markAnswer(it)
        }

        val itemDecoration =
            DividerItemDecoration(this.activity, DividerItemDecoration.VERTICAL)

        recyclerView = view.findViewById<RecyclerView>(R.id.feedback_answers_recycler_view)
            .apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
                addItemDecoration(itemDecoration)
            }
        parentLayout = view.findViewById(R.id.feedback_parent_layout)
        feedback_scrollView = view.findViewById(R.id.feedback_scrollView)
        questionTextView = view.findViewById(R.id.feedback_question)
        secondTextView = view.findViewById(R.id.feedback_second_text)
        questionImageView = view.findViewById(R.id.feedback_image)
        specialButton = view.findViewById(R.id.feedback_special_button)
        dontShowAgainCheckbox = view.findViewById(R.id.feedback_dont_show_again)
        dontShowAgainCheckbox.setOnCheckedChangeListener { _, isChecked ->
            onDontShowAgainChanged(isChecked)
        }

        arguments?.let {
            // getInt falls back to -1 when the key is absent.
            clickedButtonId = it.getInt("clickedButtonId", -1)
        }

        submitRequest.deviceId = settings.deviceId
        submitRequest.storeNumber = arguments?.getString("surveyArgs") ?: ""

        submitRequest.feedbackGroup = "feedback_survey"
        submitRequest.feedbackVersion = settings.feedbackVersion
        submitRequest.language = language

        // Loading starts only after every view is bound, because the load callback displays
        // questions through them.
        checkFeedbackVersion { loadFeedback() }
        return view
    }

    /**
     * After the error pack, this re-runs the version check. Otherwise a clicked id of 0 or more
     * that matches an answer records that answer and continues to its next question without
     * showing a start question. Any other case starts at the question with id 0, an empty pack
     * loads the error pack, and a null pack does nothing.
     */
    fun displayQuestionByFirstAnswerId(clickedButtonId: Int?) {
        if (errorFeedbackShown) {
            checkFeedbackVersion { loadFeedback() }
        } else {
            feedbackPack?.let { nnFp ->
                if (nnFp.questions.isNotEmpty()) {
                    val firstAnswerId = clickedButtonId ?: -1
                    // For example, clicked id 7 matching answer 7 marks it and returns; an
                    // unmatched 7 or -1 starts at question 0, and if that question is missing,
                    // displayQuestion closes the survey.
                    val startQuestion = if (firstAnswerId >= 0) {
                        nnFp.answers.firstOrNull { it.id == clickedButtonId }?.let { clickedAnswer ->
                            markAnswer(clickedAnswer)
                            return
                        } ?: nnFp.questions.firstOrNull { it.id == 0 }
                    } else {
                        nnFp.questions.firstOrNull { it.id == 0 }
                    }
                    displayQuestion(startQuestion)
                } else {
                    loadErrorFeedback()
                }
            }
        }
    }

    private fun onSpecialClick(answer: FeedbackAnswer, view: View) {
        markAnswer(answer)
    }

    private fun onTimeout() {
        sendLogAndCloseScreen()
    }

    fun closeFeedback() {
        // The scroll view is hidden before submitting, so the close button takes effect at once.
        feedback_scrollView.visibility = View.GONE
        sendLogAndCloseScreen()
    }

    override fun onDestroy() {
        // Dropping every pending post, including timers and queued question displays, keeps them
        // from touching views after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun onDontShowAgainChanged(isChecked: Boolean) {
        // The setting is written on every toggle, not only when the survey closes.
        TSettingsClient.instance.setRateAppDontShowAgain(isChecked)
    }

    @Keep
    data class LoggedAnswer(val questionId: Int = 0, val answerId: Int = 0) : Serializable
}

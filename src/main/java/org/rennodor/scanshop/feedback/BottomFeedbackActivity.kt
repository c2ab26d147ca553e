/*
 * Slides a feedback panel up from the bottom of the screen over a gray overlay, and back down when
 * it is dismissed. Subclasses call setupViews after setting their layout; it wires the three
 * question buttons and the overlay, and computes the pixel margins the panel moves between. A
 * button tap adds a single FeedbackFragment, or asks the existing one to jump to a question. The
 * FeedbackInterface callbacks then animate the panel's top margin between the display height, the
 * expanded margin and the collapsed margin. isShown and currentMargin, shared by these callbacks,
 * decide which moves run and where the hide starts.
 */
package org.rennodor.scanshop.feedback

import android.animation.ValueAnimator
import android.content.Intent
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import form.ncore.runtime.NCISSApplication
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.BuildConfig
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.dpToPx

abstract class BottomFeedbackActivity: NCBaseActivity(), FeedbackInterface {
  /**
   * Set by subclasses; it is hidden while the panel is shown and becomes visible again only after
   * the dismiss fade ends.
   */
  private var hiddenView: View? = null;
  /**
   * The top margin that puts the panel fully below the screen, where the show animation starts and
   * the hide animation ends.
   */
  private var displayHeight: Int = 0;
  private var feedbackFragment: FeedbackFragment? = null;
  /**
   * Both margins stay 0 until initDimensions runs.
   */
  private var expandedMargin: Int = 0;
  private var collapsedMargin: Int = 0;
  /**
   * The margin the last show animation moved to; the hide animation starts from here.
   */
  private var currentMargin: Int = 0;
  /**
   * Set as soon as the add is committed, so later taps reuse the fragment instead of adding a
   * second one.
   */
  private var fragmentAdded: Boolean = false;
  private var isShown: Boolean = false;

  companion object {
    private const val NC_SURVEY_ARGS = "NC_SURVEY_ARGS"
    private const val FEEDBACK_QUESTION_0_ID = 0
    private const val FEEDBACK_QUESTION_1_ID = 1
    private const val FEEDBACK_QUESTION_2_ID = 2
  }

  /**
   * The cast needs the frame layout's parent to be a ConstraintLayout; requestLayout makes each
   * animated value take effect on that frame.
   */
  private fun updateTopMarginForHide(view: View, animation: ValueAnimator) {
    val topMargin = animation.animatedValue as Int;
    val params = (view.layoutParams as ConstraintLayout.LayoutParams);
    params.topMargin = topMargin;
    view.requestLayout();

  }

  private fun updateTopMarginForShow(view: View, animation: ValueAnimator) {
    val topMargin = animation.animatedValue as Int;
    val params = (view.layoutParams as ConstraintLayout.LayoutParams);
    params.topMargin = topMargin;
    view.requestLayout();
  }

  /**
   * For example, a 1920 px display where 340 dp is 1020 px gives an expanded margin of 900.
   */
  private fun initDimensions() {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics);
    // On the zebra build, the off-screen position is 50 dp lower, which also moves the expanded
    // margin down by 50 dp.
    this.displayHeight = if (BuildConfig.SCANNER == "zebra")
      displayMetrics.heightPixels + this.dpToPx(50)
    else
      displayMetrics.heightPixels
    this.collapsedMargin = this.dpToPx(56);
    this.expandedMargin = this.displayHeight - this.dpToPx(340);
  }

  /**
   * Each lookup may be null, so a layout without one of these views still binds the rest; an
   * overlay tap before any fragment exists does nothing.
   */
  private fun bindButtons() {
    val button0: ImageButton? = findViewById(R.id.bottom_feedback_button_0);
    button0?.setOnClickListener {
      showFeedbackFragment(FEEDBACK_QUESTION_0_ID);
    }

    val button1: ImageButton? = findViewById(R.id.bottom_feedback_button_1);
    button1?.setOnClickListener {
      showFeedbackFragment(FEEDBACK_QUESTION_1_ID);
    }

    val button2: ImageButton? = findViewById(R.id.bottom_feedback_button_2);
    button2?.setOnClickListener {
      showFeedbackFragment(FEEDBACK_QUESTION_2_ID);
    }

    val overlay: View? = findViewById(R.id.bottom_feedback_gray_overlay);
    overlay?.setOnClickListener {
      feedbackFragment?.closeFeedback();
    }
  }

  /**
   * The survey arguments are taken from the intent extra only on the first call.
   */
  private fun showFeedbackFragment(startingQuestionId: Int?) {
    if (!fragmentAdded) {
      val fragmentManager = supportFragmentManager;
      val fragmentTransaction = fragmentManager.beginTransaction();

      feedbackFragment = if (intent.hasExtra(NC_SURVEY_ARGS))
        FeedbackFragment.newInstance(startingQuestionId, intent.getStringExtra(NC_SURVEY_ARGS));
      else
        FeedbackFragment.newInstance(startingQuestionId);

      fragmentTransaction.add(R.id.bottom_feedback_frame_layout, feedbackFragment!!);
      fragmentTransaction.commit();
      fragmentAdded = true;
    } else {
      feedbackFragment?.displayQuestionByFirstAnswerId(startingQuestionId);
    }
  }

  /**
   * Must run after the layout is set; without it, both margins stay 0 when the panel first
   * animates.
   */
  protected fun setupViews() {
    this.bindButtons();
    this.initDimensions();
  }

  /**
   * The first call slides the panel up from the display height, to the expanded margin if positive
   * and to the collapsed margin if not. Once shown, any positive result is ignored. A negative one
   * runs only from the expanded margin, for example 900 to collapsedMargin; a second negative then
   * returns early.
   */
  override fun onFeedbackResult(positive: Boolean) {

    if (this.isShown) {
      // while shown, only a collapse from the expanded position is animated
      if (positive)
        return;
      else if (this.currentMargin != this.expandedMargin)
        return;
    }

    var animatingFromBottom = !this.isShown;
    val view: View = findViewById(R.id.bottom_feedback_frame_layout)
    // Makes the panel take taps itself.
    view.isClickable = true;
    view.isFocusable = true;
    view.visibility = View.VISIBLE;

    if (positive)
      currentMargin = expandedMargin
    else
      currentMargin = collapsedMargin

    val animation = ValueAnimator.ofInt((if (animatingFromBottom) displayHeight else expandedMargin),
      currentMargin)
    animation.interpolator = DecelerateInterpolator();
    animation.duration = 366;
    animation.addUpdateListener { updateTopMarginForShow(view, it) }
    animation.start()

    // Fades the overlay in over the same 366 ms as the slide.
    val fadeOutAnimation = AlphaAnimation(0f, 1f)
    fadeOutAnimation.duration = 366;
    val overlay: View = findViewById(R.id.bottom_feedback_gray_overlay)
    overlay.isClickable = true;
    overlay.visibility = View.VISIBLE;
    overlay.startAnimation(fadeOutAnimation)

    hiddenView?.visibility = View.GONE;
    this.isShown = true;
  }

  /**
   * Runs the show in reverse: the panel accelerates from currentMargin down to the display height
   * while the overlay fades out.
   */
  override fun onFeedbackDismissed() {
    val view: View = findViewById(R.id.bottom_feedback_frame_layout);
    val animation = ValueAnimator.ofInt(this.currentMargin, this.displayHeight)
    animation.interpolator = AccelerateInterpolator();
    animation.duration = 366;
    animation.addUpdateListener { updateTopMarginForHide(view, it) }
    animation.start()

    val fadeOutAnimation = AlphaAnimation(1f, 0f)
    fadeOutAnimation.duration = 366;
    val overlay: View = findViewById(R.id.bottom_feedback_gray_overlay)
    // Turned off at once, so taps during the fade cannot call closeFeedback again; the overlay is
    // hidden only when the fade ends.
    overlay.isClickable = false;
    overlay.startAnimation(fadeOutAnimation)
    fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationRepeat(animation: Animation?) {}
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        overlay.visibility = View.GONE
        getHiddenView()?.visibility = View.VISIBLE
      }
    })

    val feedbackMainLayout: View = findViewById(R.id.bottom_feedback_layout)

    feedbackMainLayout.visibility = View.GONE;
    // Cleared so the next result slides the panel in from the bottom again.
    this.isShown = false;
  }

  protected fun setHiddenView(view: View?) {
    this.hiddenView = view;
  }

  protected fun getHiddenView(): View? {
    return this.hiddenView;
  }

  protected fun launchMainActivity() {
    val app: NCISSApplication? = application as? NCISSApplication;
    // The start activity class depends on whether nonEmptyClubcards is empty; finish then drops
    // this screen.
    val mainActivity: Class<*>? = app?.getStartActivityClass(TSettingsClient.nonEmptyClubcards.isEmpty()) ;
    startActivity(Intent(this, mainActivity))
    finish()
  }

  override fun onBackPressed() {
    // While the panel is shown, back closes the feedback instead of leaving.
    if (this.isShown)
      this.feedbackFragment?.closeFeedback();
    else
      this.launchMainActivity()
  }
}

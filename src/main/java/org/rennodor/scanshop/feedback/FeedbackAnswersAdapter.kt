/*
 * Shows one button per FeedbackAnswer, labelled with its string; a tap passes that answer to the
 * markAnswer callback. The list is held by reference, not copied, so changes to it show only after
 * the adapter is notified.
 */
package org.rennodor.scanshop.feedback

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.rennodor.scanshop.my.R

class FeedbackAnswersAdapter(answerDataset: ArrayList<FeedbackAnswer>, markAnswer: (FeedbackAnswer) -> Unit) :
  RecyclerView.Adapter<FeedbackAnswersAdapter.ViewHolder>() {
  private val answers = answerDataset
  private val onAnswerMarked = markAnswer

  companion object

  /**
   * Holds the inflated item layout; the answer button is looked up in it on each bind.
   */
  class ViewHolder(private val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
    fun getLayout(): ConstraintLayout {
      return this.layout
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val layout = LayoutInflater.from(parent.context)
      .inflate(R.layout.feedback_list_item, parent, false) as ConstraintLayout;
    return ViewHolder(layout)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val button: Button = holder.getLayout().findViewById<Button>(R.id.feedback_answer_button);
    button.text = answers[position].string;
    // Uses the answer at the position this holder was bound to. Any exception thrown by the
    // callback is logged at debug level and swallowed, so a failing handler does not end the
    // click.
    button.setOnClickListener {
      try {
        onAnswerMarked(answers[position])
      } catch (ex: Exception) {
        Log.d("FeedbackAnswersAdapter", ex.toString());
      }
    };
  }

  override fun getItemCount() = answers.size
}

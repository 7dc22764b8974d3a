/*
 * Embeds a view-based text field in Compose through AndroidView, setting up the hint, starting
 * text, single-line mode, input type, Done action and transformation once, when the view is
 * created. A text watcher passes each edit through the validator. A rejected edit brings back the
 * last accepted value, and an accepted one is sent to the callback. On recomposition the update
 * block only reapplies the transformation method and keeps the cursor in place. Later changes to
 * startingValue are never pushed into the view.
 */
package com.brivitra.patientengagement.core.compose

import android.text.Editable
import android.text.TextWatcher
import android.text.method.TransformationMethod
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.ui.MyChartEditTextView

@Composable
fun MyChartTextField(modifier: Modifier = Modifier,
                     hintRes: Int? = null,
                     hint: String? = null,
											onTextChangedCallback: (String) -> Unit,
                     startingValue : String,
                     singleLine: Boolean? = null,
                     transformationMethod : TransformationMethod? = null,
                     inputType: Int? = null,
                     validator: Validator = Validator.None,
                     onEditorAction: (() -> Unit)? = null,
) {
	AndroidView(
		factory= { context ->
			MyChartEditTextView(context).apply {
				// A hint resource id wins over a hint string, and with neither the hint is empty.
				if(hintRes != null){
					setHint(hintRes)
				} else if(hint != null){
					setHint(hint)
				} else{
					setHint("")
				}
				editText.setText(startingValue)
				if (singleLine != null) {
					editText.setSingleLine(singleLine)
				}
				val thisEditText = editText
				// Captured by the watcher, this holds the last accepted text. It starts as
				// startingValue, which is never validated.
				var lastValue : String = startingValue
                editText.addTextChangedListener(
                    object: TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                        // Revert to the last accepted value when the validator rejects the new text
                        override fun afterTextChanged(s: Editable) {
	                        // A null inner validator makes this compare null with false, which is
	                        // false, so every edit is accepted.
	                        if (validator.validator?.validate(s.toString()) == false) {
		                        val currentCursorPosition = thisEditText.selectionStart
		                        // This call runs afterTextChanged again with lastValue. If that
		                        // value passes, the callback fires with it.
		                        thisEditText.setText(lastValue)

		                        // Only a cursor past the end of the restored text is moved. For
		                        // example, a rejected fourth character typed after "abc" leaves
		                        // the cursor at 4, which is more than 3, so it goes to 3.
		                        if (currentCursorPosition > lastValue.length) {
			                        thisEditText.setSelection(lastValue.length)
		                        }
	                        } else {
		                        lastValue = s.toString()
		                        onTextChangedCallback(s.toString())
	                        }
                        }
                    }
		            )
		            if(inputType != null){
			            editText.setInputType(inputType)
		            }

		            if (onEditorAction != null){
			            // Returning true only for Done consumes that action, and other actions
			            // keep their default handling.
			            editText.setOnEditorActionListener { _, actionId, _ ->
				            if (actionId == EditorInfo.IME_ACTION_DONE){
					            onEditorAction.invoke()
					            true
				            } else {
					            false
				            }
			            }
		            }

		            // A null transformation method leaves the text shown as typed.
		            editText.transformationMethod = transformationMethod
	            }
            },
            modifier = modifier,
            update = { view: MyChartEditTextView ->
                val selectionStart = view.editText.selectionStart
                view.editText.transformationMethod = transformationMethod
                if (view.editText.selectionStart != selectionStart) {
                    // Reapplying the transformation method can move the cursor, so the earlier
                    // position is put back.
                    view.editText.setSelection(selectionStart)
                }
            }
        )
}

@Preview
@Composable
private fun PreviewMyChartTextField(){
	// Four combinations of hint and starting value are shown, including an empty hint and no hint.
	Column(modifier = Modifier
		.padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(8.dp)) {
		MyChartTextField(modifier = Modifier.fillMaxWidth(), hint = "Hint", onTextChangedCallback = {}, startingValue = "")
		MyChartTextField(modifier = Modifier.fillMaxWidth(), hint = "Hint", onTextChangedCallback = {}, startingValue = "Value")
		MyChartTextField(modifier = Modifier.fillMaxWidth(), hint = "", onTextChangedCallback = {}, startingValue = "")
		MyChartTextField(modifier = Modifier.fillMaxWidth(), onTextChangedCallback = {}, startingValue = "Value")
	}
}

package com.zalnovio.app.pages.inbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * A one line text box with a send button, shown at the bottom of the screen by
 * ConduitFragAct.showInputBox. The text typed is handed to the activity's InputBoxListener when send is
 * pressed.
 */
public class InputBoxFrag extends Fragment {

	/**
	 * Told what the user typed in the input box.
	 */
	public interface InputBoxListener {
		void sendButtonClicked(String text);
	}

	private EditText mEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.input_box, container, false);
		Bundle args = getArguments();

		mEditText = (EditText) root.findViewById(R.id.input_box_et);
		Button sendBtn = (Button) root.findViewById(R.id.input_box_send_btn);
		// Without arguments the box keeps the layout's hint, text and button label.
		if (args != null) {
			mEditText.setHint(args.getString("hintTxt"));
			mEditText.setText(args.getString("initialTxt"));
			// The button keeps its layout label unless a label is given; hint and text are set
			// even when null.
			if (args.getString("sendBtnTxt") != null) {
				sendBtn.setText(args.getString("sendBtnTxt"));
			}
		}

		// The host must be ConduitFragAct or the cast fails; the text is passed as typed, empty
		// included.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConduitFragAct) getActivity()).inputSendClicked(mEditText.getText().toString());
			}
		});

		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
}

// Stand-in for the Emojicon library: the emoji keyboard fragment that layouts place in
// fl_emojicontainer. It shows a grid of 16 emoji and a backspace key, built in code, and calls
// the host activity's OnEmojiconClickedListener / OnEmojiconBackspaceClickedListener.
package com.rockerhieu.emojicon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragmentNoGif extends Fragment {

	private static final String[] EMOJI = { "😀", "😁", "😂", "😃", "😄", "😅", "😉", "😊", "😋", "😍", "😘", "😜", "😎", "😭", "👍", "🙏" };

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private EmojiconGridFragment.OnEmojiconClickedListener clickedListener;
	private OnEmojiconBackspaceClickedListener backspaceListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
			clickedListener = (EmojiconGridFragment.OnEmojiconClickedListener) activity;
		}
		if (activity instanceof OnEmojiconBackspaceClickedListener) {
			backspaceListener = (OnEmojiconBackspaceClickedListener) activity;
		}
	}

	@Override
	public void onDetach() {
		clickedListener = null;
		backspaceListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(8);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, EMOJI));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (clickedListener != null) {
					clickedListener.onEmojiconClicked(new Emojicon(EMOJI[position]));
				}
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Button backspace = new Button(getActivity());
		backspace.setText("⌫");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null) {
					backspaceListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		root.addView(backspace, lp);
		return root;
	}

	/** Deletes the selection, or else the character (a whole emoji) before the cursor. */
	public static void backspace(EditText editText) {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			start = end = text.length();
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(Character.offsetByCodePoints(text, start, -1), start);
		}
	}
}

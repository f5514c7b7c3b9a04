/*
 * Records one insert or delete made in a LinedEdit as an undo/redo step. It holds the affected
 * text, its start offset and the caret's line. insertAnother and deleteAnother grow a record with
 * adjacent edits of the same kind, sequence and line, so a run of typing or backspacing undoes as
 * one step. undo and redo then apply the inverse or the original edit and move the caret.
 */
package com.garrivan.scriptit.utilities;

import com.garrivan.scriptit.widget.LinedEdit;

import java.io.Serializable;

public class TextChange implements Serializable
{
	private static final long serialVersionUID = 4113783247816247208L;

	private String mInsertOrDeleteText = "";
	private int mStartOffset;
	private boolean mIsDeleting = false;
	private int mSequence = 0;
	private int mEditLine = 0;
	
	/**
	 * Deletion record: s must still hold the text about to be removed, because start to
	 * start+count is copied from it and undo puts that text back.
	 */
	TextChange(int start, int count, int after, CharSequence s, LinedEdit linedEdit, int currentSequence)
	{
		mIsDeleting = true;
		mStartOffset = start;
		mSequence = currentSequence;
		mInsertOrDeleteText = s.subSequence (start, start + count).toString ();
		mEditLine = linedEdit.getLine ();
	}
	
	TextChange(CharSequence s, int start, int before, int count, LinedEdit linedEdit, int currentSequence)
	{
		mIsDeleting = false;
		mStartOffset = start;
		mSequence = currentSequence;
		mInsertOrDeleteText = s.subSequence (start, start + count).toString ();		
		mEditLine = linedEdit.getLine ();
	}
	
	public final boolean insertAnother(CharSequence s, int start, int before, int count, LinedEdit linedEdit, int currentSequence)
	{
		boolean result = false;
		
		if (mSequence == currentSequence && !mIsDeleting && linedEdit.getLine () == mEditLine)
		{
			// Merges only typing that continues right after the recorded text: a record at offset
			// 10 holding "ab" accepts an insert at 12 and becomes "abc".
			if (start == mStartOffset + mInsertOrDeleteText.length ())
			{
				mInsertOrDeleteText += s.subSequence (start, start + count).toString ();
				result = true;
			}
		}
		
		return result;
	}
	
	final boolean deleteAnother(int start, int count, int after, CharSequence s, LinedEdit linedEdit, int currentSequence)
	{
		boolean result = false;
		
		if (mSequence == currentSequence && mIsDeleting && linedEdit.getLine () == mEditLine)
		{
			// Merges only deletions that end where the record starts, as backspace does: a record
			// at 10 holding "cd", plus a delete at 8 of two characters "ab", becomes "abcd" at
			// offset 8; deletions at or after the offset return false.
			if (start + count == mStartOffset)
			{
				mInsertOrDeleteText = s.subSequence (start, start + count).toString () + mInsertOrDeleteText;
				mStartOffset -= count;				
				result = true;
			}
		}
		
		return result;
	}
	
	public final int getSequence()
	{
		return mSequence;
	}

	public final int getEditLine()
	{
		return mEditLine;
	}

	public final void undo(CharSequence s, LinedEdit linedEdit)
	{
		if (mIsDeleting)
		{
			linedEdit.getText ().insert (mStartOffset, mInsertOrDeleteText);
			linedEdit.setSelection (mStartOffset + mInsertOrDeleteText.length ());
		}
		else
		{
			linedEdit.getText ().delete (mStartOffset, mStartOffset + mInsertOrDeleteText.length ());
			linedEdit.setSelection (mStartOffset);
		}
	}

	public final void redo(CharSequence s, LinedEdit linedEdit)
	{
		if (mIsDeleting)
		{
			linedEdit.getText ().delete (mStartOffset, mStartOffset + mInsertOrDeleteText.length ());
			linedEdit.setSelection (mStartOffset);
		}
		else
		{
			linedEdit.getText ().insert (mStartOffset, mInsertOrDeleteText);
			linedEdit.setSelection (mStartOffset + mInsertOrDeleteText.length ());
		}
	}
}

/*
 * Keeps undo and redo histories of text edits for a LinedEdit as two stacks of TextChange entries.
 * The two add overloads record deletions and insertions. Each either merges into the top entry or
 * pushes a new one, bumps a sequence number when the edit line differs from the top entry's, and
 * clears the redo stack. undo and redo move entries between the stacks one sequence group at a
 * time, with a flag that makes add ignore calls meanwhile. The whole object, saved selection
 * included, can round-trip through a Base64 string using Java serialization.
 */
package com.garrivan.scriptit.utilities;

import android.util.Base64;

import com.garrivan.scriptit.widget.LinedEdit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Stack;

/**
 * Undo/redo history of text changes made in a {@link LinedEdit}.
 */
public class ChangeStack implements Serializable {

    private static final long serialVersionUID = 3042643837862128190L;

    /**
     * Base64 strings shorter than this are not decoded; fromStringBase64 returns a new empty stack
     * for them.
     */
    private static final int MIN_SERIALIZED_SIZE = 10;

    private Stack<TextChange> mUndoStack = null;
    private Stack<TextChange> mRedoStack = null;

    private int mMaxUndoSize = 0;
    /**
     * Group number for entries; edits on the same line as the top entry keep the current value, so
     * undo and redo treat them as one step.
     */
    private int mSequence = 0;
    /**
     * True only while undo or redo runs; both add overloads return early when it is set, so edits
     * applied during undo or redo are not recorded as new history.
     */
    private boolean mIsDoing = false;
    private int mSelectionStart;
    private int mSelectionEnd;

    public ChangeStack() {
        mUndoStack = new Stack<TextChange>();
        mRedoStack = new Stack<TextChange>();
        mIsDoing = false;
        mSequence = 0;
        mMaxUndoSize = App.Preference.UndoLevel.DEFAULT;
        mSelectionStart = 0;
        mSelectionEnd = 0;
    }
    
    /**
     * Takes effect at the next undoTruncate call; existing entries beyond the new level stay until
     * then.
     */
    public final void setUndoLevel(int undoLevel) {
    	mMaxUndoSize = undoLevel;
    }

    /**
     * Records a deletion.
     */
    public final void add(int start, int before, int after, CharSequence in, LinedEdit edit) {

        // Changes that remove no characters are ignored.
        if (before <= 0 || mIsDoing) { // No deleted chars, OR undo/redo in progress!
            return;
        }
        
        if (mUndoStack.size() > 0) {
            
        	// Moving to a different line starts a new sequence group, so the next undo stops at
        	// the line boundary.
        	if (edit.getLine() != mUndoStack.peek().getEditLine()) {
                mSequence++;
            }
        	
            // If the top entry accepts this deletion, no new entry is pushed and the stack size is
            // unchanged, so no truncation is needed.
            if (mUndoStack.peek().deleteAnother(start, before, after, in, edit, mSequence)) {
                // Special case handled. Delete appended to previous top of stack
                mRedoStack.clear();
                return;
            }
        }
        mUndoStack.push(new TextChange(start, before, after, in, edit, mSequence));
        undoTruncate();
        // Any new edit discards the undone changes, since they no longer apply to the current
        // text.
        mRedoStack.clear();
    }

    /**
     * Records an insertion.
     */
    public final void add(CharSequence in, int start, int before, int after, LinedEdit edit) {
    	
        if (after <= 0 || mIsDoing) { // No added chars, OR undo/redo in progress!
            return;
        }
        
        if (mUndoStack.size() > 0) {
            
        	if (edit.getLine() != mUndoStack.peek().getEditLine()) {
                mSequence++;
            }    	
            
            if (mUndoStack.peek().insertAnother(in, start, before, after, edit, mSequence)) {
                mRedoStack.clear();
                return;
            }
        }
        mUndoStack.push(new TextChange(in, start, before, after, edit, mSequence));
        undoTruncate();
	mRedoStack.clear();
    }

    /**
     * Drops the oldest changes whose sequence is beyond the undo level.
     */
    private void undoTruncate() {
        // Example: with mSequence 12 and a level of 10, minSeq is 2, so entries of sequence 2 or
        // lower are removed from the bottom until a newer one is found; while mSequence is below
        // the level nothing is dropped.
        int minSeq = mSequence - mMaxUndoSize;

        if (mSequence >= mMaxUndoSize) {
            while (mUndoStack.size() != 0) {
                if (mUndoStack.firstElement().getSequence() <= minSeq) {
                    mUndoStack.remove(mUndoStack.firstElement());
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Undoes all changes sharing the sequence of the most recent change.
     */
    public final void undo(LinedEdit edit) {
        // Set before the loop so recording is suspended while entries change the text.
        mIsDoing = true;

        while (mUndoStack.size() != 0) {
            TextChange nextChange = mUndoStack.pop();
            mRedoStack.push(nextChange);
            // Each entry receives the current text, read afresh per entry, since the previous
            // entry may have changed it.
            nextChange.undo(edit.getText().toString(), edit);
            if (mUndoStack.size() == 0) {
                break;
            }
            TextChange peekChange = mUndoStack.peek();
            // Stops at the first entry of a different sequence, so one call reverts a whole group,
            // such as all edits made on one line.
            if (nextChange.getSequence() != peekChange.getSequence()) {
                break;
            }
        }

        mIsDoing = false;
    }

    /**
     * Redoes all changes sharing the sequence of the most recently undone change.
     */
    public final void redo(LinedEdit edit) {
        mIsDoing = true;

        while (mRedoStack.size() != 0) {
            TextChange nextChange = mRedoStack.pop();
            mUndoStack.push(nextChange);
            // Entries are reapplied in reverse of their undo order, since the redo stack returns
            // the last-undone entry first.
            nextChange.redo(edit.getText().toString(), edit);
            if (mRedoStack.size() == 0) {
                break;
            }
            TextChange peekChange = mRedoStack.peek();
            if (nextChange.getSequence() != peekChange.getSequence()) {
                break;
            }
        }

        mIsDoing = false;
    }

    public final String toBase64String() {
        try {
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutStream = new ObjectOutputStream(byteOutStream);
            // Serializes the whole object: both stacks, undo level, sequence and saved selection.
            objectOutStream.writeObject(this);
            objectOutStream.close();

            // encode base64encode string
            return Base64.encodeToString(byteOutStream.toByteArray(), Base64.DEFAULT);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Callers get null when serialization fails.
        return null;
    }

    /**
     * Restores a stack from {@link #toBase64String()} output; returns an empty stack on failure.
     */
    public static ChangeStack fromStringBase64(String base64String) {
        // Short input and any decoding failure fall through to a fresh empty stack; a restored
        // stack keeps its serialized undo level rather than the current default.
        if (base64String.length() >= MIN_SERIALIZED_SIZE) {
            try {
                ObjectInputStream objectInStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64String, Base64.DEFAULT)));
                ChangeStack cs = (ChangeStack) objectInStream.readObject();
                objectInStream.close();
                return cs;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new ChangeStack();
    }

    /**
     * Stores the current selection in fields that are serialized with the stack, so
     * restoreSelection can reapply it after a round trip.
     */
    public final void saveSelection(LinedEdit edit) {
        mSelectionStart = edit.getSelectionStart();
        mSelectionEnd = edit.getSelectionEnd();
    }

    public final void restoreSelection(LinedEdit edit) {
        edit.setSelection(mSelectionStart, mSelectionEnd);
    }
}

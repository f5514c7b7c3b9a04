package com.garrivan.scriptit.utilities;

import android.text.Layout;
import android.util.Log;
import android.widget.Toast;

import com.garrivan.scriptit.widget.LinedEdit;

public final class EditUtils {
	private EditUtils() {}

    public static int getBol(LinedEdit edit) {
        int pos;

		pos = edit.getSelectionEnd();
		// -1 means there is no selection; 0 is returned then.
		if (pos != -1) {
			Layout layout = edit.getLayout();
			pos = layout.getLineStart(layout.getLineForOffset(pos));
		}
		else
			pos = 0;
        return pos;
    }

	public static int getEol(LinedEdit edit) {
		int pos;

		pos = edit.getSelectionEnd();
		if (pos != -1) {
			Layout layout = edit.getLayout();
			pos = layout.getLineEnd(layout.getLineForOffset(pos));
			// getLineEnd is one past the line's last character, which is its newline if it has
			// one. Example: "ab\n" at 0 gives 3, so 2 is returned; the last line has none.
			pos = (pos > 0 && edit.getText().charAt(pos - 1) == '\n') ? pos - 1 : pos;
		}
		else
			pos = 0;
		return pos;
	}
	
	public static int detectIndentSpacing(LinedEdit edit, int cursorPosition, int tabSpacing) {

		int detectedIndentSpacing = 0;
		int currentPosition = cursorPosition;
		String sourceText;
		
		sourceText = edit.getText().toString();
		
		if (currentPosition != 0) {

			/* Back up two characters if directly at the beginning of a line */			
			if (sourceText.charAt(currentPosition-1) == '\n') {
				// The cursor sits just after a newline, so step over it onto the last character of
				// the previous line.
				currentPosition--;
				currentPosition--;
			}
			if (currentPosition > 0) {

				/* Back up past any empty lines */
				if (sourceText.charAt(currentPosition) == '\n') {
					currentPosition--;
					while (currentPosition > 0 && sourceText.charAt(currentPosition) == '\n')
						currentPosition--;
				}
				if (currentPosition > 0) {

					/* Backup to the beginning of the line */
					int eopl = currentPosition; /* eopl == End Of Previous Line */
					while (eopl > 0 && sourceText.charAt(eopl) != '\n')
						eopl--;
			
					/* See how many spaces we have before the first character */
					int ii;
					// The scan can stop at 0 without finding a newline; the line start is moved
					// past the newline only when one was found.
					if (sourceText.charAt(eopl) == '\n')
						eopl++;
					ii = 0;
					// Only spaces count as indentation, and the count never goes past
					// currentPosition. Example: "  if (x) {" with tabSpacing 4 gives 2 + 4 = 6.
					while ((eopl+ii <= currentPosition) && sourceText.charAt(eopl+ii) == ' ')
						ii++;
					detectedIndentSpacing = ii;
			
					/* Check to see if we need to increase the indentation level */
					if (sourceText.charAt(currentPosition) == '{') {
						detectedIndentSpacing += tabSpacing;
					}
				}
			}
		}			
		return detectedIndentSpacing;
	}
	
	/**
	* Go to the next occurance of the given text and highlight it
	* 
	* @param edit A LinedEdit object 
    * @param textToFind Pattern to search for 
    * @param ignoreCase True if we should ignore case sensitivity
    */

	public static void findText(LinedEdit edit, String textToFind, boolean ignoreCase) {
		if (textToFind.length() > 0) {
			int selectBegin;
			String text;
					
			// The search starts at the selection end, so the current match is not found again.
			selectBegin = edit.getSelectionEnd();
			text = edit.getText().toString();
			if (ignoreCase) {
				textToFind = textToFind.toLowerCase();
				text = text.toLowerCase();
			}
			
			/* Search forward until the end of the document for the text */
			String buffer = text.substring(selectBegin);
			int selectBeginOffset = buffer.indexOf(textToFind);
			
			/* Wraparound and search the whole document from the beginning */
			if (selectBeginOffset == -1)
			{
				selectBegin = 0;
				selectBeginOffset = text.indexOf(textToFind);
			}
			if (selectBeginOffset != -1) {
				// The offset is relative to selectBegin: the tail of the text when searching
				// forward, or 0 after wrapping.
				selectBegin += selectBeginOffset;
				edit.setSelection(selectBegin, selectBegin+textToFind.length());
			}
		}
	}

	/**
	 * Go to the previous occurrence of the given text and highlight it
	 * 
	 * @param edit A LinedEdit object 
     * @param textToFind Pattern to search for 
     * @param ignoreCase True if we should ignore case sensitivity
     */

	public static void findPreviousText(LinedEdit edit, String textToFind, boolean ignoreCase) {
		if (textToFind.length() > 0) {
			int selectBegin;
			int selectBeginOffset;
			String text;
			
			selectBegin = edit.getSelectionStart();
			text = edit.getText().toString();
			if (ignoreCase) {
				textToFind = textToFind.toLowerCase();
				text = text.toLowerCase();
			}
			
			// Only text before the selection start is searched, so the current match is skipped.
			String buffer = text.substring(0, selectBegin);
			selectBeginOffset = buffer.lastIndexOf(textToFind);
			
			/* If not found, wrap around and search backwards from the very end of the text */
			if (selectBeginOffset == -1)
				selectBeginOffset = text.lastIndexOf(textToFind);
			if (selectBeginOffset != -1)
				edit.setSelection(selectBeginOffset, selectBeginOffset+textToFind.length());
		}
	}

	public static void replaceText(LinedEdit edit, String textToFind, String replaceWith, boolean ignoreCase, boolean replaceAll) {
		// An empty replaceWith makes the whole call do nothing.
		if (textToFind.length() > 0 && replaceWith.length() > 0) {
			
			int selectBegin;
			int selectBeginOffset;
			int origSelectBegin;
			String text;
			int wrapped;
		
			wrapped = 0;
			text = edit.getText().toString();
			
			/* If the replacement text occurs at or after the selection start, begin searching
			 * after the end of the selection */
			
			selectBegin = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
			String buffer = text.substring(selectBegin);
			selectBeginOffset = buffer.indexOf(replaceWith);
			if (selectBeginOffset == -1)
				origSelectBegin = selectBegin;
			else
				origSelectBegin = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
			selectBegin = origSelectBegin;
			
			// Lowercasing comes after the replaceWith check, so that check stays case-sensitive.
			if (ignoreCase) {
				textToFind = textToFind.toLowerCase();
				text = text.toLowerCase();
			}
			
			/* Step through the text to be searched and replace what we find with what is in
			 * the replacement text box 
			*/
			while (true) {

				/* Check for the next occurrence of the text to search for; after the wrap, only
				 * before the original start */
				buffer = (wrapped == 0) ? text.substring(selectBegin) : text.substring(selectBegin, origSelectBegin);
				selectBeginOffset = buffer.indexOf(textToFind);
				
				/* If text is not found, wraparound back to the beginning and look again */
				if (selectBeginOffset == -1) {
					selectBegin = 0;
					wrapped++;
					if (wrapped > 1) break;
					// After the first miss the search wraps once and covers only [0,
					// origSelectBegin), the part not yet searched; a second miss ends the loop.
					buffer = text.substring(selectBegin, origSelectBegin);
					selectBeginOffset = buffer.indexOf(textToFind);
				}
				/* If text is not found at all (or not anymore...) break out of the while loop */
				if (selectBeginOffset == -1) break;
				
				/* If the text is found, then select it and replace it with what's in the replacement
				 * text box */
				selectBegin += selectBeginOffset;

				String realText = edit.getText().toString();
				// This copy of the text is taken before the replace below; it becomes the next
				// search text, so later offsets include this insertion.
				String newText = realText.substring(0, selectBegin) + replaceWith + realText.substring(selectBegin+textToFind.length(), text.length());
				
				edit.getText().replace(selectBegin, selectBegin+textToFind.length(), replaceWith, 0, replaceWith.length());
				edit.setSelection(selectBegin, selectBegin+replaceWith.length());
				
				/* Continue searching after the inserted text */
				selectBegin += replaceWith.length();
				// Text replaced before the original start moves that start along.
				if (wrapped > 0)
					origSelectBegin += replaceWith.length() - textToFind.length();
				if (ignoreCase)
					text = newText.toLowerCase();
				else
					text = newText;
				
				if (!replaceAll)
					break;
			}
			// After a single replacement, move on to and select the next occurrence.
			if (!replaceAll)
				EditUtils.findText(edit, textToFind, ignoreCase);			
		}	
	}
	
	public static void deleteLine(LinedEdit edit) {
		
		int cursorOffset = edit.getSelectionEnd();
		if (cursorOffset != -1) {
			Layout layout = edit.getLayout();
			int line = layout.getLineForOffset(cursorOffset);
			int begin = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			
			int totalLength = edit.getText().length();

			// When the line runs to the end of the text, the newline before it is deleted too, so
			// no empty last line is left.
			if (begin > 0 && end > 1 && totalLength == end)
				begin--;
			edit.getEditableText().delete(begin, end);
		}			
	}

	public static void deleteLineBAK(LinedEdit edit) {
		
		int cursorOffset = edit.getSelectionEnd();
		if (cursorOffset != -1) {
			Layout layout = edit.getLayout();
			int line = layout.getLineForOffset(cursorOffset);
			int begin = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			
			int totalLength = edit.getText().length();

			if (begin > 1 && end > 1 && totalLength == end)
				begin--;
			edit.getEditableText().delete(begin, end);
		}			
	}

	public static int getIndentModulo(LinedEdit edit, int cursorPosition, int tabSpacing) {
		String sourceText;
		
		sourceText = edit.getText().toString();

		/* Find the beginning of line */
		int eopl = cursorPosition - 1;
		while (eopl >= 0 && sourceText.charAt(eopl) != '\n')
			eopl--;

		// Column of the cursor within its line, reduced to the tab stop. Example: newline at 10,
		// cursor at 17, tabSpacing 4: (17 - 1 - 10) % 4 = 2. tabSpacing must be nonzero.
		return(cursorPosition - 1 - eopl) % tabSpacing;
	}

	public static void indent(LinedEdit edit, int tabSpacing) {
		int selectBegin;
		int selectEnd;
		int tabModulo;
		
		selectBegin = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
		selectEnd = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
		
		String indent;
		
		if (selectBegin == selectEnd) {
			tabModulo = getIndentModulo(edit, selectEnd, tabSpacing);
			// Pads up to the next tab stop. A modulo of 2 with tabSpacing 4 inserts 2 spaces. The
			// width is at least 1 because the modulo is below tabSpacing.
			indent = String.format("%1$" + (tabSpacing - tabModulo) + "s", "");
			edit.getEditableText().insert(selectBegin, indent);
		}
		else {
			String buffer;
			buffer = edit.getText().toString().substring(selectBegin, selectEnd);
			indent = String.format("%1$" + tabSpacing + "s", "");
			buffer = buffer.replaceFirst("^", indent);
			// A trailing newline is kept without an indent after it, so the line after the
			// selection is not indented.
			if (buffer.charAt(buffer.length()-1) == '\n') {
				Log.i("scriptit", "Activity.onIndent -- is nl");
				buffer = buffer.substring(0, buffer.length()-1).replaceAll("\n", "\n" + indent) + "\n";
			}
			else {
				Log.i("scriptit", "Activity.onIndent -- is NOT nl");
				buffer = buffer.replaceAll("\n", "\n" + indent);
			}
			edit.getEditableText().replace(selectBegin, selectEnd, buffer);
		}
	}

	public static void undent(LinedEdit edit, int tabSpacing) {
		int selectBegin;
		int selectEnd;
		int tabModulo;
		
		selectBegin = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
		selectEnd = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
		
		String indent;
		
		if (selectBegin == selectEnd) {
			/* Nothing to do at the beginning of the text or of a line */
			if (selectBegin == 0 || edit.getText().toString().charAt(selectBegin-1) == '\n')
				return;

			tabModulo = getIndentModulo(edit, selectEnd, tabSpacing);
			// Removes back to the previous tab stop: column 6 with tabSpacing 4 removes 2 spaces,
			// column 5 removes 1, and column 4 removes 4.
			indent = String.format("%1$" + ((tabModulo == 0) ? tabSpacing : tabModulo) + "s", "");

			// The check is true only if all of these characters are spaces, because the strings
			// have the same length.
			if (edit.getText().toString().substring(selectBegin-indent.length(), selectBegin).contains(indent)) {
				edit.getEditableText().delete(selectBegin-indent.length(), selectBegin);
			}
		}
		else
		{
			String buffer = edit.getText().toString().substring(selectBegin, selectEnd);
			int originalLength = buffer.length();

			/* Check the first line for leading spaces */
			buffer = buffer.replaceFirst("^\\x20{" + tabSpacing + "}", "");

			/* Check the other line for leading spaces */
			buffer = buffer.replaceAll("\n\\x20{" + tabSpacing + "}", "\n");
			
			/* If no text was replaced, remove unwanted spaces in patterns less than the default
			 * indentation level */
			if (originalLength == buffer.length())
				buffer = buffer.replaceAll("\n\\x20{1," + (tabSpacing - 1) + "}", "\n");

			edit.getEditableText().replace(selectBegin, selectEnd, buffer);
		}
	}

	public static void matchBrace(LinedEdit edit) {
		int nestLevel;
		int position;
		boolean matchForward;
		
		String text = edit.getText().toString();
		if (text.length() == 0)
			return;
		
		position = edit.getSelectionEnd();
		if (position == text.length())
			position--;
		// Checks the character at the cursor first, then the one to its left, so a brace just
		// before the cursor also matches.
		if (text.charAt(position) != '{' && text.charAt(position) != '}') {
			if (position == 0)
				return;
			position--;
			if (text.charAt(position) != '{' && text.charAt(position) != '}')
				return;
		}

		matchForward = text.charAt(position) == '{';
		// The starting brace counts as level 1. Each pass steps before it looks, so that brace is
		// not counted twice.
		nestLevel = 1;
		while (true) {
			if (matchForward) {
				// The forward scan stops at the last character; reaching it without a match
				// reports failure.
				if (position >= text.length() - 1) {
					Toast.makeText(edit.getContext(), "Closing \"}\" not found!",
						Toast.LENGTH_LONG).show();
					return;
				}
				position++;
			}
			if (!matchForward) {
				if (position == 0) {
					Toast.makeText(edit.getContext(), "Opening \"{\" not found!",
						Toast.LENGTH_LONG).show();
					return;
				}
				position--;
			}
			if (text.charAt(position) == '{') {
				nestLevel += (matchForward) ? 1 : -1;
			}
			if (text.charAt(position) == '}') {
				nestLevel += (matchForward) ? -1 : 1;
			}
			if (nestLevel == 0)
				break;
		}
		edit.setSelection(position, position+1);
	}
	
    public static int detectSmartIndentSpacing(LinedEdit edit, int cursorPosition, int tabSpacing) {
		int detectedIndentSpacing = 0;
		int currentPosition = cursorPosition;
		String sourceText;

		/* Called after a newline was entered; backs up one character to skip the newline */
		 
		sourceText = edit.getText().toString();

		if (currentPosition != 0 && sourceText.length() != 0) {

			/* No indentation for a closing brace at the beginning of the line */
			if (sourceText.substring(currentPosition-1).indexOf("\n}") == 0)
				return(0);

			/* Backup until we've passed by the newline(s) */
			currentPosition--;
			while (currentPosition > 0 && sourceText.charAt(currentPosition) == '\n')
				currentPosition--;
			if (currentPosition != 0) {
			
				/* Backup to the beginning of the line */
				int eopl = currentPosition; /* eopl == End Of Previous Line */
				while (eopl > 0 && sourceText.charAt(eopl) != '\n')
					eopl--;
		
				/* See how many spaces we have before the first character */
				int ii;
				if (sourceText.charAt(eopl) == '\n')
					eopl++;
				ii = 0;
				while ((eopl+ii <= currentPosition) && sourceText.charAt(eopl+ii) == ' ')
					ii++;
				detectedIndentSpacing = ii;
		
				/* Check to see if we need to increase the indentation level */
				if (sourceText.charAt(currentPosition) == '{') {
					detectedIndentSpacing += tabSpacing;
				}
			}
		}			
		return detectedIndentSpacing;
	}

	public static boolean hasWhitespaceBeforeSelection(LinedEdit edit) {
		String text;
		int position;

		text = edit.getText().toString();
		position = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
		if (position == 0 || text.length() == 0)
			return true;

		/* Back up over any spaces */
		position--;
		while (position > 0 && text.charAt(position) == ' ')
			position--;
		// A space here is at the start of the text, so only spaces come before the selection.
		if (text.charAt(position) == '\n' || text.charAt(position) == ' ')
			return true;

		return false;
	}
	
	public static void replaceLine(LinedEdit edit, String replacementLine) {
		String text;
		int end;
		int start;

		text = edit.getText().toString();
		if (text.length() == 0)
			return;

		/* Backup until we've reached the newline character */
		end = edit.getSelectionEnd();
		if (end == text.length())
			end--;
		else if (text.charAt(end) == '\n' && end > 0)
			end--;
		while (end > 0 && text.charAt(end) != '\n')
			end--;
		
		/* Go forward until we've reached the next newline character */
		start = end+1;
		while (start > 0 && start < text.length() && text.charAt(start) != '\n')
			start++;
		if (end == 0 && start < text.length() && text.charAt(end) != '\n' && text.charAt(start) == '\n')
			start++;
			
		edit.getText().replace(end, start, replacementLine);
		edit.setSelection(end + replacementLine.length());
	}
	
	public static boolean isInsideComment(LinedEdit edit) {
		String text;
		int position;
		boolean result = false;
		
		text = edit.getText().toString();
		if (text.length() < 2)
			return false;
			
		position = edit.getSelectionEnd();
		// Only text before the cursor decides the result.
		text = text.substring(0, position);

		int lastCommentPosition = text.lastIndexOf("//");
		int lastNewlinePosition = text.lastIndexOf('\n');

		/* Are we in a slash-slash comment? */
		if (lastCommentPosition != -1 && lastNewlinePosition != -1 && lastCommentPosition > lastNewlinePosition) {
			result = true;
		}
		else if (lastCommentPosition != -1 && lastNewlinePosition == -1) {
			result = true;
		}
		else
		{
			/* Are we in a bracketed comment? */
			int openCommentPosition = text.lastIndexOf("/*");
			int closeCommentPosition = text.lastIndexOf("*/");
			if (openCommentPosition != -1 && openCommentPosition > closeCommentPosition)
				result = true;
		}

		return result;
	}
	
	public static boolean isInsideString(LinedEdit edit, String quoteChar) {
		int current;
		String text;
		
		text = edit.getText().toString();
		if (text.length() == 0)
			return false;
		
		current = edit.getSelectionEnd();
		
		/* Backup until the beginning of the line */
		if (current == text.length())
			current--;
		else if (text.charAt(current) == '\n' && current > 0)
			current--;
		while (current > 0 && text.charAt(current) != '\n')
			current--;
			
		/* Find the next newline */
		int lineBeginning;
		int lineEnding = current + 1;
		while (lineEnding > 0 && lineEnding < text.length() && text.charAt(lineEnding) != '\n')
			lineEnding++;
		if (current == 0 && lineEnding< text.length() &&
			text.charAt(current) != '\n' && text.charAt(lineEnding) == '\n')
			lineBeginning = lineEnding + 1;

		return false;
	}
	
	public static void selectLine(LinedEdit edit) {

		int cursorOffset = edit.getSelectionEnd();
		if (cursorOffset != -1) {
			Layout layout = edit.getLayout();
			int line = layout.getLineForOffset(cursorOffset);
			int begin = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			edit.setSelection(begin, end);
		}
	}
	
	public static void selectNextWord(LinedEdit edit) {
		String text;
		String notWord = " \n(){}[];:!><=+-&|\\/\"'.,";
		int cursorOffset;
		
		text = edit.getText().toString();

		cursorOffset = edit.getSelectionEnd();
		
		/* Advance past any delimiter */
		while (cursorOffset < text.length()-1 && notWord.indexOf(text.charAt(cursorOffset)) != -1)
			cursorOffset++;

		if (cursorOffset < text.length()) {
			int wordStart = cursorOffset;
			
			while (cursorOffset < text.length() && notWord.indexOf(text.charAt(cursorOffset)) == -1)
				cursorOffset++;
			
			if (cursorOffset <= text.length())
				edit.setSelection(wordStart, cursorOffset);
		}
	}
	
	public static void selectPreviousWord(LinedEdit edit) {
		String text;
		String notWord = " \n(){}[];:!><=+-&|\\/\"'.,";
		int cursorOffset;
		
		text = edit.getText().toString();

		cursorOffset = edit.getSelectionStart() - 1;
		if (cursorOffset < 0)
			return;
		
		/* Backup past any delimiter */
		while (cursorOffset > 0 && notWord.indexOf(text.charAt(cursorOffset)) != -1)
			cursorOffset--;

		if (cursorOffset >= 0) {
			int wordStart = cursorOffset;
			
			while (cursorOffset >= 0 && notWord.indexOf(text.charAt(cursorOffset)) == -1)
				cursorOffset--;
			
			if (cursorOffset >= -1)
				edit.setSelection(cursorOffset+1, wordStart+1);
		}
	}
	
	public static void selectWord(LinedEdit edit) {
		String text;
		String notWord = " \n(){}[];:!><=+-&|\\/\"'.,";
		int cursorOffset;
		
		text = edit.getText().toString();
		
		cursorOffset = edit.getSelectionEnd();
		// At the end of the text there is no word at the cursor, and selectNextWord finds none.
		if (cursorOffset == text.length() || notWord.indexOf(text.charAt(cursorOffset)) != -1) {
			selectNextWord(edit);
			return;
		}
			
		while (cursorOffset > 0 && notWord.indexOf(text.charAt(cursorOffset)) == -1)
			cursorOffset--;
			
		if (cursorOffset >= 0) {
			// The cursor is put on the delimiter before the word, or on the text's first word, so
			// that selectNextWord skips the delimiter and selects the word.
			edit.setSelection(cursorOffset);
			selectNextWord(edit);
		}
	}
	
	public static void selectBlock(LinedEdit edit) {
		String text;
		int selectBegin;
		int current;
		int nestLevel;
		
		text = edit.getText().toString();
		selectBegin = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
		
		current = selectBegin;
		nestLevel = 1;
		// Walks backward to the nearest "{" that is not closed before the selection start; if none
		// is found, nothing is selected.
		while (current > 0) {
			current--;
			if (text.charAt(current) == '{')
				nestLevel--;
			if (text.charAt(current) == '}')
				nestLevel++;
			if (nestLevel == 0)
				break;
		}
		if (nestLevel != 0)
			return;
		
		int openBrace = current;
		nestLevel = 1;
		while (true) {
			if (current >= text.length()-1)
				return;
			current++;
			if (text.charAt(current) == '{')
				nestLevel++;
			if (text.charAt(current) == '}')
				nestLevel--;
			if (nestLevel == 0)
				break;
		}		
		// The selection includes both braces.
		edit.setSelection(openBrace, current+1);
	}
	
	public static void toggleComment(LinedEdit edit) {

		Layout layout = edit.getLayout();
		
		int selectBegin;
		int selectEnd;
		int selectBeginLine;
		int selectEndLine;
		int selectBeginBOL;
		int selectEndEOL;
		
		selectBegin = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
		selectEnd = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
		
		// Line number of selectBegin
		selectBeginLine = layout.getLineForOffset(selectBegin);

		// Line number of selectEnd
		selectEndLine = layout.getLineForOffset(selectEnd);

		// Beginning of Line for selectBegin
		selectBeginBOL = layout.getLineStart(selectBeginLine);
		
		// End of Line for selectEnd
		selectEndEOL = layout.getLineEnd(selectEndLine) - 1;
		
		if (selectEndEOL < selectBeginBOL)
			return;
			
		String buffer;
		String subst;

		buffer = edit.getText().toString().substring(selectBeginBOL, selectEndEOL);
			
		if (selectBeginLine == selectEndLine) {

				/* Single-line state */
				
				/* if there are "//" as the first two characters,
				 * then we want to remove those leading characters
				 * that indicate a single-line comment, or else
				 * we add a couple of those comment characters */
				 
				if (buffer.indexOf("//") == 0) {
					
					/* remove the leading "//" characters since they exist,
					 * and move the cursor left two characters */

					buffer = buffer.replaceFirst("^//", "");
					edit.getEditableText().replace(selectBeginBOL, selectEndEOL, buffer);
					// A cursor at column 0 stays before the inserted or removed "//", so it is not
					// shifted.
					if (selectBegin != selectBeginBOL)
						edit.setSelection(selectBegin-2, selectEnd-2);
				}
				else {
					
					/* add "//" characters to the beginning of the selected
					 * single-line and move the cursor right two characters */

					subst = buffer.replaceFirst("^", "//");
					edit.getEditableText().replace(selectBeginBOL, selectEndEOL, subst);
					if (selectBegin != selectBeginBOL)
						edit.setSelection(selectBegin+2, selectEnd+2);
				}

		}
		else {

				/* Multi-line state */
				
				int selectBeginOffset;
				int selectEndOffset;
				
				selectBeginOffset = selectBegin - layout.getLineStart(selectBeginLine);
				selectEndOffset = selectEnd - layout.getLineStart(selectEndLine);
			
				// A selection ending at column 0 leaves that line out: the end moves back to the
				// newline that ends the line before.
				if (selectEndOffset == 0 && selectEndLine > 0) {
					selectEndEOL = layout.getLineStart(selectEndLine) - 1;
				}
			
				buffer = edit.getText().toString().substring(selectBeginBOL, selectEndEOL);
				
				/* if there are "//" as the first two characters,
				 * then we want to remove those leading characters
				 * that indicate a single-line comment, or else
				 * we add a couple of those comment characters */
				 
				if (buffer.indexOf("//") == 0) {
					
					/* remove the leading "//" characters from each line,
					 * and move the selection left two characters */

					buffer = buffer.replaceFirst("^//", "");
					// Lines that do not start with "//" are left unchanged on removal.
					buffer = buffer.replaceAll("\n//", "\n");
					edit.getEditableText().replace(selectBeginBOL, selectEndEOL, buffer);
					int offsetBegin = selectBeginOffset + layout.getLineStart(selectBeginLine);
					int offsetEnd = selectEndOffset + layout.getLineStart(selectEndLine);
					// A selection end at column 0 stays where it is, since that line was not
					// changed.
					if (selectBeginOffset > 0)
						offsetBegin -=2;
					if (selectEndOffset > 0)
						offsetEnd -=2;
					edit.setSelection(offsetBegin, offsetEnd);
				}
				else {
					
					/* add "//" characters to the beginning of each selected
					 * line and move the selection right two characters */

					buffer = buffer.replaceFirst("^", "//");
					buffer = buffer.replaceAll("\n", "\n//");
					edit.getEditableText().replace(selectBeginBOL, selectEndEOL, buffer);
					int offsetBegin = selectBeginOffset + layout.getLineStart(selectBeginLine);
					int offsetEnd = selectEndOffset + layout.getLineStart(selectEndLine);
					if (selectBeginOffset > 0)
						offsetBegin +=2;
					if (selectEndOffset > 0)
						offsetEnd +=2;
					edit.setSelection(offsetBegin, offsetEnd);
				}
		}
	}

	public static int atFunctionFindOpenBrace(LinedEdit edit, int current) {
		String text;

		// -1 is passed through, so this call can be chained after a failed lookup.
		if (current == -1)
			return(current);
		
		text = edit.getText().toString();

		/* Find the next opening brace, stopping at a closing brace */
		while (current < text.length()-1) {
			// A "}" found before any "{" means there is no body to find.
			if (text.charAt(current) == '}')
				break;
			if (text.charAt(current) == '{')
				return( current );
			current++;
		}
		return( -1 );
	}

	public static int atOpenBraceFindCloseBrace(LinedEdit edit, int current) {
		String text;
		int braceLevel = 0;

		if (current == -1)
			return(current);
		
		text = edit.getText().toString();

		/* Find the matching closing brace */
		while (current < text.length()) {
			if (text.charAt(current) == '{') {
				braceLevel++;
			}
			if (text.charAt(current) == '}') {
				braceLevel--;
			}
			if (braceLevel == 0)
				break;
			current++;
		}
		if (current >= text.length())
			current = -1;
		return(current);
	}

	public static void deleteFunction(LinedEdit edit, String functionName) {
		String text;
		String searchString;
		int current;
		int openBrace;
		int closeBrace;
		
		text = edit.getText().toString();

		// The declaration must follow a newline, so a function on the very first line is not
		// found. Deletion starts at that newline. The "(" keeps a longer name from matching.
		searchString = "\nfunction " + functionName + "(";
		current = text.indexOf(searchString);
		if (current == -1)
			return;

		/* Find the first opening brace */
		openBrace = atFunctionFindOpenBrace(edit, current);
		if (openBrace == -1)
			return;
		closeBrace = atOpenBraceFindCloseBrace(edit, openBrace);
		if (closeBrace == -1)
			return;

		/* Also remove the newline following the closing brace */
		int endPos = closeBrace+1;
		// Also removing the newline after the closing brace avoids leaving an empty line.
		if (endPos < text.length()-1 && text.charAt(endPos) == '\n')
			endPos++;
		edit.getText().delete(current, endPos);
	}

}

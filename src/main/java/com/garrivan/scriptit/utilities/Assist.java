/*
 * Provides static editing helpers for the script editor: a heuristic test for JavaScript text, key
 * handlers that auto-indent on Enter and auto-close braces, brackets and quotes, and a template
 * inserter. Each key handler first checks its cached App.Preference switch and returns true only
 * when it has edited the text itself. An unrefreshed boolean preference reads as false, so the
 * handlers do nothing until App.Preference values have been refreshed.
 */
package com.garrivan.scriptit.utilities;

import android.util.Log;

import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.widget.LinedEdit;

public final class Assist {

    private Assist() {
    }

    /**
     * Lower-cases the text and rejects it when it begins with "<!doctype html>" or "<html" or has
     * no semicolon; otherwise it accepts the text if any keyword appears anywhere as a substring.
     * For example, "var x = 1;" gives true, "var x = 1" gives false, and "printer;" gives true
     * because it contains "print".
     */
    public static boolean isJavaScript(String str) {
        boolean isJs = false;
        String data = str.toLowerCase();
        if (data.indexOf("<!doctype html>") != 0 && data.indexOf("<html") != 0 && data.indexOf(";") != -1) {
            if (data.indexOf("function") != -1) {
                isJs = true;
            } else if (data.indexOf("print") != -1) {
                isJs = true;
            } else if (data.indexOf("const ") != -1) {
                isJs = true;
            } else if (data.indexOf("var ") != -1) {
                isJs = true;
            } else if (data.indexOf("alert") != -1) {
                isJs = true;
            } else if (data.indexOf("confirm") != -1) {
                isJs = true;
            } else if (data.indexOf("prompt") != -1) {
                isJs = true;
            }
        }
        return isJs;
    }

    public static boolean enter(LinedEdit editText, int indentSize) {
        boolean keyDownEventHandled = false;
        if (App.Preference.EnterAdjustsIndent.get()) {
            int insertionPoint = editText.getSelectionEnd();
            int spacing = EditUtils.detectSmartIndentSpacing(editText, insertionPoint, indentSize);
            // Formatting an empty string with width n pads it to n spaces, so spacing 4 yields a
            // newline and four spaces, and spacing 0 yields just the newline.
            String spaces = "\n" + ((spacing > 0) ? String.format("%1$" + spacing + "s", "") :  "");
            // Inserts at the lower end of the selection without deleting the selected text,
            // although the indent was measured at the selection end.
            int begin = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
            editText.getEditableText().insert(begin, spaces);
            keyDownEventHandled = true;
        }
        return keyDownEventHandled;
    }

    public static boolean leftBrace(LinedEdit editText, int indentSize) {
        boolean processKeyDown = false;
        // Acts only when EditUtils.hasWhitespaceBeforeSelection is true; otherwise the brace is
        // left to default handling.
        if (App.Preference.CloseBraces.get() && EditUtils.hasWhitespaceBeforeSelection(editText)) {
            int col = EditUtils.getBol(editText);
            int spacing = EditUtils.detectSmartIndentSpacing(editText, col, indentSize);
            String spaces = "\n"  + ((spacing > 0) ? String.format("%1$" + spacing + "s", "")   :   "") + "{";
            // Replaces the current line with a newline, the detected indent and the brace.
            EditUtils.replaceLine(editText, spaces);
            processKeyDown = true;
        }
        return processKeyDown;
    }

    public static boolean rightBrace(LinedEdit editText, int indentSize) {
        boolean processKeyDown = false;
        if (App.Preference.CloseBraces.get() && EditUtils.hasWhitespaceBeforeSelection(editText)) {
            int col = EditUtils.getBol(editText);
            int spacing = EditUtils.detectSmartIndentSpacing(editText, col, indentSize);
            // Moves the closing brace out one level: spacing 8 with indentSize 4 gives 4 spaces
            // before the brace, while spacing 2 stays 2 because it is under one level.
            if (spacing >= indentSize) {
                spacing -= indentSize;
            }
            String spaces = "\n" + ((spacing > 0) ? String.format("%1$" + spacing + "s", "")   :   "") + "}";
            EditUtils.replaceLine(editText, spaces);
            processKeyDown = true;
        }
        return processKeyDown;
    }

    public static boolean leftParentheses(LinedEdit editText) {
        // add matching paren automatically
        boolean processKeyDown;
        if (!App.Preference.CloseParenAndSquare.get()) {
            processKeyDown = false;
        } else {
            int insertionPoint = editText.getSelectionEnd();
            // Inserts the pair at the selection end and places the caret between them: with the
            // caret at 10, the pair fills 10 and 11 and the caret lands at 11.
            editText.getText().insert(insertionPoint, "()");
            editText.setSelection(insertionPoint + 1);
            processKeyDown = true;
        }
        return processKeyDown;
    }

    public static boolean leftSquare(LinedEdit editText) {
        // add matching square bracket automatically
        boolean processKeyDown;
        if (!App.Preference.CloseParenAndSquare.get()) {
            processKeyDown = false;
        } else {
            int insertionPoint = editText.getSelectionEnd();
            editText.getText().insert(insertionPoint, "[]");
            editText.setSelection(insertionPoint + 1);
            processKeyDown = true;
        }
        return processKeyDown;
    }

    public static boolean closeString(LinedEdit editText, String str) {
        // add matching string char automatically
        boolean processKeyDown = false;
        if (App.Preference.CloseStrings.get()) {
            // Logged through Log.i directly, so unlike App.log this line appears whether or not
            // DebugMode is on.
            Log.i("scriptit", "isInsideComment = " + EditUtils.isInsideComment(editText));
            if (!EditUtils.isInsideComment(editText)) {
                int insertionPoint = editText.getSelectionEnd();
                // The typed quote becomes a pair with the caret between; inside a comment nothing
                // is inserted and false is returned.
                editText.getText().insert(insertionPoint, str + str);
                editText.setSelection(insertionPoint + 1);
                processKeyDown = true;
            }
        }
        return processKeyDown;
    }


    public static boolean insertCode(LinedEdit editText, String assetName, String selectionStr) {
        // Throws NumberFormatException if IndentSize has not been refreshed or holds a
        // non-integer.
        int prefIndentSize = Integer.parseInt(App.Preference.IndentSize.get());
        String prefIndentSpaces = String.format("%1$" + prefIndentSize + "s", "");


        int insertionPoint = EditUtils.getBol(editText);
        int indentSpacing = EditUtils.detectIndentSpacing(editText,insertionPoint, prefIndentSize);
        String lineIndent = "";
        if (indentSpacing > 0) {
            lineIndent = String.format("%1$" + indentSpacing + "s", "");
        }




        String asset = "";
        try {
            // If the read fails, asset stays empty and the method still inserts lineIndent
            // followed by a newline.
            asset = JsUrl.readAssetString(editText.getContext(), assetName);
        } catch(Exception ex) {
            Log.i("scriptit", "Assist.onOptionsItemSelected -- insertCode.templatesDialog.Dismiss(), exception: " + ex);
        }
        // Drops one trailing newline so the replaceAll below adds no indent-only line at the end;
        // a single newline is appended afterwards.
        if (asset.length() > 0 && asset.charAt(asset.length() - 1) == '\n') {
            asset = asset.substring(0, asset.length() - 1);
        }

        asset = asset.replaceAll("\t", prefIndentSpaces);
        // With an indent size of 4 and a two-space lineIndent, "if (x) {\n\tfoo();\n}\n" becomes "
        // if (x) {\n      foo();\n  }\n".
        asset = lineIndent + asset.replaceAll("\n", "\n" + lineIndent) + "\n";

        editText.getText().insert(insertionPoint, asset, 0, asset.length());
        // Selects the first occurrence of selectionStr, offset by insertionPoint; the method
        // returns true in every case.
        if (selectionStr.length() > 0 && asset.indexOf(selectionStr) != -1) {
            int foundAt = asset.indexOf(selectionStr);
            int newStartSelection = foundAt + insertionPoint;
            editText.setSelection(newStartSelection, newStartSelection + selectionStr.length());
        }
        return true;
    }


}

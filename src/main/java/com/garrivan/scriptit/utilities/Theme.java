/*
 * Keeps the editor and syntax colors for a dark or a light theme as static state. prep copies one
 * of two fixed palettes into the mutable fields, chosen by the App.Preference.DarkTheme setting.
 * The getters return whatever prep last copied, so prep must run before any getter is used and
 * again after the setting changes before the new palette shows.
 */
package com.garrivan.scriptit.utilities;

public final class Theme
{
	// Dark Theme
	private static final int DARK_EDITOR_BACKGROUND_COLOR = 0xFF000000;
	/**
	 * Colors are packed ARGB ints with alpha in the top byte. The dark and light sets pair up name
	 * for name, so prep can swap one whole palette for the other.
	 */
	private static final int DARK_EDITOR_HIGHLIGHT_COLOR = 0xF0002531;
	private static final int DARK_EDITOR_TEXT_COLOR = 0xFFB8B8B8;
	private static final int DARK_EDITOR_TEXT_LINENO_COLOR = 0xFF575757;	

	private static final int DARK_SYNTAX_ERROR_COLOR = 0xFFFF0000;
	private static final int DARK_SYNTAX_NUMBER_COLOR = 0xFFCCFF33;
	private static final int DARK_SYNTAX_KEYWORD_COLOR = 0xFFCC00FF;
	private static final int DARK_SYNTAX_BUILTIN_COLOR = 0xFFFFCC00;
	private static final int DARK_SYNTAX_STRING_COLOR = 0xFF00CCFF;
	private static final int DARK_SYNTAX_COMMENT_COLOR = 0xFF009933;

	// Light Theme
	private static final int LIGHT_EDITOR_BACKGROUND_COLOR = 0xFFE6E6E6;
	/**
	 * Light counterparts of the dark constants above, each with the matching suffix.
	 */
	private static final int LIGHT_EDITOR_HIGHLIGHT_COLOR = 0xFFBFE5FF;
	private static final int LIGHT_EDITOR_TEXT_COLOR = 0xFF000000;
	private static final int LIGHT_EDITOR_TEXT_LINENO_COLOR = 0xFF6C6C6C;	

	private static final int LIGHT_SYNTAX_ERROR_COLOR = 0xFFFF0000;
	private static final int LIGHT_SYNTAX_NUMBER_COLOR = 0xFF86A721;
	private static final int LIGHT_SYNTAX_KEYWORD_COLOR = 0xFFCC00FF;
	private static final int LIGHT_SYNTAX_BUILTIN_COLOR = 0xFFB89300;
	private static final int LIGHT_SYNTAX_STRING_COLOR = 0xFF008FB2;
	private static final int LIGHT_SYNTAX_COMMENT_COLOR = 0xFF007A29;

	
	/**
	 * The active palette, written only by prep. Its initial 0 is fully transparent black, which is
	 * what every getter returns before prep runs.
	 */
	private static int mEditorBackgroundColor = 0;
	private static int mEditorHighlightColor = 0;	
	private static int mEditorTextColor = 0;
	private static int mEditorLineNoColor = 0;
	
	private static int mSyntaxErrorColor = 0;
	private static int mSyntaxNumberColor = 0;
	private static int mSyntaxKeywordColor = 0;
	private static int mSyntaxBuiltinColor = 0;
	private static int mSyntaxStringColor = 0;
	private static int mSyntaxCommentColor = 0;
	
	/**
	 * Private, so Theme is used only through its static members.
	 */
	private Theme()
	{
		
	}
	
	public static void prep()
    {
        // Both branches assign all ten active fields, so after prep no color is left over from the
        // other theme.
        if (App.Preference.DarkTheme.get())
        {
			// Initialize colors for the dark theme.        	
            mEditorBackgroundColor = DARK_EDITOR_BACKGROUND_COLOR;
            mEditorHighlightColor = DARK_EDITOR_HIGHLIGHT_COLOR;
            mEditorTextColor = DARK_EDITOR_TEXT_COLOR;
            mEditorLineNoColor = DARK_EDITOR_TEXT_LINENO_COLOR;
            
            mSyntaxErrorColor = DARK_SYNTAX_ERROR_COLOR;
            mSyntaxNumberColor = DARK_SYNTAX_NUMBER_COLOR;
            mSyntaxKeywordColor = DARK_SYNTAX_KEYWORD_COLOR;
            mSyntaxBuiltinColor = DARK_SYNTAX_BUILTIN_COLOR;
            mSyntaxStringColor = DARK_SYNTAX_STRING_COLOR;
            mSyntaxCommentColor = DARK_SYNTAX_COMMENT_COLOR;
        }
        else
        {
            // Initialize colors for the light theme.
            mEditorBackgroundColor = LIGHT_EDITOR_BACKGROUND_COLOR;
            mEditorHighlightColor = LIGHT_EDITOR_HIGHLIGHT_COLOR;
            mEditorTextColor = LIGHT_EDITOR_TEXT_COLOR;
            mEditorLineNoColor = LIGHT_EDITOR_TEXT_LINENO_COLOR;
            
            mSyntaxErrorColor = LIGHT_SYNTAX_ERROR_COLOR;
            mSyntaxNumberColor = LIGHT_SYNTAX_NUMBER_COLOR;
            mSyntaxKeywordColor = LIGHT_SYNTAX_KEYWORD_COLOR;
            mSyntaxBuiltinColor = LIGHT_SYNTAX_BUILTIN_COLOR;
            mSyntaxStringColor = LIGHT_SYNTAX_STRING_COLOR;
            mSyntaxCommentColor = LIGHT_SYNTAX_COMMENT_COLOR;
        }
    }
	
	// Accessors
	public static int getEditorBackgroundColor()
    {
    	return mEditorBackgroundColor;
    }
	
	public static int getEditorHighlightColor()
    {
    	return mEditorHighlightColor;
    }
	
	public static int getEditorTextColor()
    {
    	return mEditorTextColor;
    }
	
	public static int getEditorLineNoColor()
    {
    	return mEditorLineNoColor;
    }
	
	// Highlighting Accessors
	public static int getSyntaxErrorColor()
    {
    	return mSyntaxErrorColor;
    }
	
	public static int getSyntaxNumberColor()
    {
    	return mSyntaxNumberColor;
    }
	
	public static int getSyntaxKeywordColor()
    {
    	return mSyntaxKeywordColor;
    }
	
	public static int getSyntaxBuiltinColor()
    {
    	return mSyntaxBuiltinColor;
    }
	
	public static int getSyntaxStringColor()
    {
    	return mSyntaxStringColor;
    }
	
	public static int getSyntaxCommentColor()
    {
    	return mSyntaxCommentColor;
    }
}

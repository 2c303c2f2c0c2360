package org.prinevik.ai.agent.model.display;

/**
 * Represents the mode of display for the end user.
 * PANEL: Displays in a modal/panel at the bottom of the screen.
 * INLINE: Displays inline in the conversation stream.
 * LINK: Displays as a link in the conversation stream to be expanded/clicked in a new modal/tab.
 */
public enum DisplayMode {

    /**
     * Displays in a modal/panel at the bottom of the screen.
     */
    PANEL,
    /**
     * Displays inline in the conversation stream.
     */
    INLINE,
    /**
     * Displays as a link in the conversation stream to be clicked to open in a
     * new modal/tab.
     */
    LINK,
    /**
     * Opens in a new tab
     */
    NEW_TAB
}

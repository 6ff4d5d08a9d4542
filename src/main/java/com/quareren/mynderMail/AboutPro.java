package com.quareren.mynderMail;

/**
 * The help screen of the pro edition: the same help.
 */
public class AboutPro extends About {
}

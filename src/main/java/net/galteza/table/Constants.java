package net.galteza.table;

/**
 * Texts shown by Help > License and Help > Guide.
 */
public final class Constants {
    
    private static final String LICENCE =
        "Multi Mail Sender, demo version.\n\n" +
        "You may use this demo free of charge to try the program. The demo sends a single mail at a\n" +
        "time, cannot take a mail group from a file and cannot read the mail text from a file.\n" +
        "The full version lifts these limits.\n\n" +
        "The program is provided as is, without warranty of any kind. You alone are responsible for\n" +
        "the mail you send with it and for keeping to the rules of the mail servers you use.";
    
    private static final String GUIDE =
        "1. Type the SMTP settings into the Settings panel, or load a settings file with Set > Set.\n" +
        "2. Press Change: the settings take effect only then.\n" +
        "3. Fill From, To (addresses separated by commas), Subject and the mail text. Add CC and BCC\n" +
        "   from the Add menu, and name files to attach in the Append field, separated by commas.\n" +
        "4. Press Send. The Mail Send Table shows how the mail went.\n" +
        "5. With Debug true the protocol trace is kept under the debugs folder.\n" +
        "6. Properties adds, removes and prints the system properties used for sending.\n" +
        "7. Help > Report shows the settings in use.";
    
    private Constants() {
    }
    
    public static String getLICENCE() {
        return LICENCE;
    }
    
    public static String getGUIDE() {
        return GUIDE;
    }
}

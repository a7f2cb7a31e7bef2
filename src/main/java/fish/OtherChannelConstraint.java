/*
 * Pairs a channel name with a spatial constraint type and converts it to and from the "name:type"
 * preference text. getPrefValueString writes the lower-case enum name, so "DAPI" with IS_INSIDE
 * gives "DAPI:is_inside"; the two parsers split that text back apart, and
 * getConstraintTypeFromName turns "is_inside" into IS_INSIDE. getConstraintTypeFromfriendlyName
 * does the same for the labels shown to the user.
 */
package fish;

public class OtherChannelConstraint {

    public enum ChannelConstraintType {

        /**
         * NO_CONSTRAINT has no case in either lookup method, so its label or name resolves to
         * null.
         */
        NO_CONSTRAINT("Select item"),
        IS_INSIDE("inside"),
        IS_INSIDE_OR_BORDER("inside or on border"),
        IS_BORDER("on border"),
        IS_OUTSIDE_OR_BORDER("outside or on border"),
        IS_OUTSIDE("outside");

        private final String friendlyName;

        private ChannelConstraintType(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public String getfriendlyName() {
            return friendlyName;
        }
    }

    /**
     * The channel name
     */
    private String channelName;

    /**
     * The constraint type
     */
    private ChannelConstraintType type;

    public OtherChannelConstraint(String channelName, ChannelConstraintType type) {
        this.channelName = channelName;
        this.type = type;
    }

    /**
     * Return the string representation of the constraint type in lower case
     * ("is_inside", "is_outside", ...)
     *
     * @return
     */
    public String getConstraintTypeAsString() {
        if (type != null) {
            return type.name().toLowerCase();
        } else {
            // A null type gives an empty string, so getPrefValueString then yields "name:", which
            // the parsers reject.
            return "";
        }
    }

    /**
     * Create a conf pref String
     *
     * @return
     */
    public String getPrefValueString() {
        return channelName + ":" + getConstraintTypeAsString();
    }

    public ChannelConstraintType getConstraintType() {
        return type;
    }

    public String getChannelName() {
        return channelName;
    }

    // Static Method
    public static OtherChannelConstraint createNewChannelConstraint(String channel, ChannelConstraintType constraintType) {

        // A null channel is not caught here, because "".equals(null) is false, so a constraint
        // with a null name is still built.
        if (constraintType == null || "".equals(channel)) {
            return null;
        } else {
            return new OtherChannelConstraint(channel, constraintType);
        }

    }

    public static String getChannelNameFromConfString(String value) {

        value = value.trim();
        // Both parsers need exactly two parts: "DAPI:is_inside" gives "DAPI" and "is_inside", but
        // "DAPI:" splits to one part (split drops trailing empty strings) and a name that holds
        // ":" gives three, and both return "". The whole value is trimmed, but not each part. A
        // null value throws NullPointerException.
        String tab[] = value.split(":");
        if (tab.length == 2) {
            return tab[0];
        } else {
            return "";
        }
    }

    public static String getConstraintNameFromConfString(String value) {

        value = value.trim();
        String tab[] = value.split(":");
        if (tab.length == 2) {
            return tab[1];
        } else {
            return "";
        }
    }

    public static ChannelConstraintType getConstraintTypeFromfriendlyName(String friendlyName) {
        // Comparisons are exact and case-sensitive; a null label throws NullPointerException, and
        // an unknown label returns null.
        if (friendlyName.equals(ChannelConstraintType.IS_INSIDE.getfriendlyName())) {
            return ChannelConstraintType.IS_INSIDE;
        } else if (friendlyName.equals(ChannelConstraintType.IS_INSIDE_OR_BORDER.getfriendlyName())) {
            return ChannelConstraintType.IS_INSIDE_OR_BORDER;
        } else if (friendlyName.equals(ChannelConstraintType.IS_BORDER.getfriendlyName())) {
            return ChannelConstraintType.IS_BORDER;
        } else if (friendlyName.equals(ChannelConstraintType.IS_OUTSIDE.getfriendlyName())) {
            return ChannelConstraintType.IS_OUTSIDE;
        } else if (friendlyName.equals(ChannelConstraintType.IS_OUTSIDE_OR_BORDER.getfriendlyName())) {
            return ChannelConstraintType.IS_OUTSIDE_OR_BORDER;
        } else {
            return null;
        }
    }

    public static ChannelConstraintType getConstraintTypeFromName(String name) {

        // Matches the lower-case enum name that getConstraintTypeAsString writes, so the
        // preference text round-trips to the same type.
        if (name.equals(ChannelConstraintType.IS_INSIDE.name().toLowerCase())) {
            return ChannelConstraintType.IS_INSIDE;
        } else if (name.equals(ChannelConstraintType.IS_INSIDE_OR_BORDER.name().toLowerCase())) {
            return ChannelConstraintType.IS_INSIDE_OR_BORDER;
        } else if (name.equals(ChannelConstraintType.IS_BORDER.name().toLowerCase())) {
            return ChannelConstraintType.IS_BORDER;
        } else if (name.equals(ChannelConstraintType.IS_OUTSIDE.name().toLowerCase())) {
            return ChannelConstraintType.IS_OUTSIDE;
        } else if (name.equals(ChannelConstraintType.IS_OUTSIDE_OR_BORDER.name().toLowerCase())) {
            return ChannelConstraintType.IS_OUTSIDE_OR_BORDER;
        } else {
            return null;
        }
    }

}

package com.quickblox.chat.model;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

/**
 * Encapsulates delayed delivery information for a message.
 */
public class QBDelayInformation implements PacketExtension {

    /**
     * Returned by getElementName and getNamespace, so this pair is what identifies the delay
     * extension.
     */
    public static final String NAMESPACE = "urn:xmpp:delay";
    public static final String ELEMENT_NAME = "delay";

    private String from;
    private Date stamp;
    private String reason;

    /**
     * Creates a new delayed delivery.
     *
     * @param stamp
     *            the date when the item was first received by an entity and thus stored offline for later delivery
     * @param from
     *            the JID of the entity that originally stored the stanza or that delayed its delivery
     * @param reason
     *            contains a human readable reason the stanza was held as opposed to delivered immediately
     */
    public QBDelayInformation(Date stamp, String from, String reason) {
        this.stamp = stamp;
        this.from = from;
        this.reason = reason;
    }

    /**
     * Returns the JID of the entity that originally stored the stanza or that delayed its
     * delivery.
     *
     * @return the JID of the entity that originally stored the stanza or that delayed its delivery
     */
    public String getFrom() {
        return from;
    }

    /**
     * Returns the date when the item was first received by an entity and thus stored offline for
     * later delivery.
     *
     * @return the date when the item was first received by an entity and thus stored offline for later delivery
     */
    public Date getStamp() {
        return stamp;
    }

    /**
     * Returns human readable reason the stanza was held as opposed to delivered immediately.
     *
     * @return human readable reason the stanza was held as opposed to delivered immediately
     */
    public String getReason() {
        return reason;
    }


    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }


    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    @Override
    public CharSequence toXML() {
        return null;
    }

    /**
     * Parses a delay element into QBDelayInformation. Every branch leaves the parser on the
     * element's closing tag.
     */
    public static class Provider implements PacketExtensionProvider {

        /**
         * Protected so a subclass can override how the stamp attribute is turned into a Date.
         */
        protected Date parseDate(String stampString) throws ParseException {
            return XmppDateTime.parseDate(stampString);
        }


        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            String stampString = parser.getAttributeValue("", "stamp");
            String from = parser.getAttributeValue("", "from");
            // A self-closing element leaves reason null. An open and close pair with no text gives
            // "". For example, <delay stamp="..."/> gives null and <delay stamp="..."></delay>
            // gives "".
            String reason = null;

            if (parser.isEmptyElementTag()) {
                // On an empty element this step moves the parser from the start tag to the end
                // tag.
                parser.next();
            } else {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    reason = parser.getText();
                    // Moves past the text so the parser sits on the end tag.
                    parser.next();
                } else if (eventType == XmlPullParser.END_TAG) {
                    reason = "";
                } else {
                    // A child element where text was expected is rejected.
                    throw new IllegalStateException("Unexpected event: " + eventType);
                }
            }

            Date stamp;
            // A ParseException is wrapped so callers only see SmackException.
            try {
                stamp = parseDate(stampString);
            } catch (ParseException e) {
                throw new SmackException(e);
            }
            return new QBDelayInformation(stamp, from, reason);
        }

    }
}

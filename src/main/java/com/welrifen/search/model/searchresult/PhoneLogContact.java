/*
 * Contact from the call log; behaves like PhoneContact and differs only in its type string.
 */
package com.welrifen.search.model.searchresult;

public class PhoneLogContact extends PhoneContact {
    public static final String TYPE = "PHONE_LOG_CONTACT";

    @Override
    public String getType() {
        return TYPE;
    }
}

// Stands in for the QuickBlox SDK (and its server): a request the server refused, with its error list.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QBResponseException extends Exception {
    private final List<String> errors;

    public QBResponseException(String... errors) {
        super(errors.length > 0 ? errors[0] : null);
        this.errors = new ArrayList<>();
        Collections.addAll(this.errors, errors);
    }

    public List<String> getErrors() {
        return errors;
    }
}

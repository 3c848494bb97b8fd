package ch.dunes.util;

public class FormExpiredException extends DunesServerException {
    /** The serial version uid */
    private static final long serialVersionUID = 1L;

}

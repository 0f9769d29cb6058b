package belrabex;

/**
 * Result of handing data to a device connection.
 */
public enum GDErrorCode {
    NoError,
    WrongSessionID,
    Error
}

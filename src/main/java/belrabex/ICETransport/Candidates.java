package belrabex.ICETransport;

import lombok.Data;

/**
 * A device's ICE candidates and the port range it uses.
 */
@Data
public class Candidates {
    private String candidates;
    private int portRangeStart;
    private int portRangeEnd;
}

package belrabex.execcmd;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Output and exit status of a command run on a device.
 */
@Data
@AllArgsConstructor
public class CmdResult {
	private String output;
	private int statusCode;
}

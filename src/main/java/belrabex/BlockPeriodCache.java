package belrabex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Block periods by block count, from the comma list security.blockPeriods[min] (minutes, decimals
 * allowed): the n-th block lasts the n-th value, the last value repeats and 0 means the block never
 * expires.
 */
@Component
public class BlockPeriodCache {

    public enum Unit { MINUTE, MILLISECOND }

    private List<Long> periodsMs = new ArrayList<Long>();

    @Value("${security.blockPeriods[min]}")
    public void setBlockPeriods(String blockPeriods) {
        for (String period : blockPeriods.split(",")) {
            periodsMs.add(new BigDecimal(period.trim()).multiply(BigDecimal.valueOf(TimeUnit.MINUTES.toMillis(1))).longValue());
        }
    }

    public Long getBlockPeriod(int blockCount, Unit unit) {
        long periodMs = periodsMs.get(Math.max(Math.min(blockCount, periodsMs.size()), 1) - 1);
        return unit == Unit.MILLISECOND ? periodMs : TimeUnit.MILLISECONDS.toMinutes(periodMs);
    }
}

package kd.occ.ocbsoc.common.pojo;

import java.util.List;

/**
 * What the "select return items" form hands back to the return order form: the conversion rule
 * to draw with and the sale order delivery details chosen, with their return quantities.
 */
public class SelectReturnItemReturnData {

    private final long botpRuleId;
    private final List<SelectReturnItemReturnDataEntry> entries;

    /**
     * @param botpRuleId conversion rule from sale order to return order
     * @param entries    chosen delivery details
     */
    public SelectReturnItemReturnData(long botpRuleId, List<SelectReturnItemReturnDataEntry> entries) {
        this.botpRuleId = botpRuleId;
        this.entries = entries;
    }

    /**
     * @return conversion rule id
     */
    public long getBotpRuleId() {
        return botpRuleId;
    }

    /**
     * @return chosen delivery details
     */
    public List<SelectReturnItemReturnDataEntry> getEntries() {
        return entries;
    }
}

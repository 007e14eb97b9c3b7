// Stand-in for the supply-chain library's call of an integration resource through a micro service: the
// standard call it delegates to, the resource and the parameter rows.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.List;
import java.util.Map;

public class ScMultiCosmicIscParamArgs {
    private ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();
    private List<Map<String, String>> paramEntry;
    private String iscSourceType;
    private String iscSourceId;
    private String iscSourceNumber;
    private String iscDataSource;
    private String iscLink;

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    public void setStdDelegate(ScMultiCosmicStdParamArgs stdDelegate) {
        this.stdDelegate = stdDelegate;
    }

    public List<Map<String, String>> getParamEntry() {
        return paramEntry;
    }

    public void setParamEntry(List<Map<String, String>> paramEntry) {
        this.paramEntry = paramEntry;
    }

    public String getIscSourceType() {
        return iscSourceType;
    }

    public void setIscSourceType(String iscSourceType) {
        this.iscSourceType = iscSourceType;
    }

    public String getIscSourceId() {
        return iscSourceId;
    }

    public void setIscSourceId(String iscSourceId) {
        this.iscSourceId = iscSourceId;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public String getIscDataSource() {
        return iscDataSource;
    }

    public void setIscDataSource(String iscDataSource) {
        this.iscDataSource = iscDataSource;
    }

    public String getIscLink() {
        return iscLink;
    }

    public void setIscLink(String iscLink) {
        this.iscLink = iscLink;
    }
}

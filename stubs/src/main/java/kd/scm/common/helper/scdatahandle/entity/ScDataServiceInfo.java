// Stand-in for the supply-chain library's data-handle service configuration, kept as JSON in the handle bill.
package kd.scm.common.helper.scdatahandle.entity;

import java.util.Map;
import java.util.Set;

public class ScDataServiceInfo {
    private String serviceId;
    private String serviceClass;
    private String isv;
    private String entityKey;
    private String linkProperty;
    private String handleProperty;
    private String valueProperty;
    private String handleValues;
    private Set<String> handleValuesSet;
    private Map<String, String> scDataHandleArgsMap;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getLinkProperty() {
        return linkProperty;
    }

    public void setLinkProperty(String linkProperty) {
        this.linkProperty = linkProperty;
    }

    public String getHandleProperty() {
        return handleProperty;
    }

    public void setHandleProperty(String handleProperty) {
        this.handleProperty = handleProperty;
    }

    public String getValueProperty() {
        return valueProperty;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    public String getHandleValues() {
        return handleValues;
    }

    public void setHandleValues(String handleValues) {
        this.handleValues = handleValues;
    }

    public Set<String> getHandleValuesSet() {
        return handleValuesSet;
    }

    public void setHandleValuesSet(Set<String> handleValuesSet) {
        this.handleValuesSet = handleValuesSet;
    }

    public Map<String, String> getScDataHandleArgsMap() {
        return scDataHandleArgsMap;
    }

    public void setScDataHandleArgsMap(Map<String, String> scDataHandleArgsMap) {
        this.scDataHandleArgsMap = scDataHandleArgsMap;
    }
}

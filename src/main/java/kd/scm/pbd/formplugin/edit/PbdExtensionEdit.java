/*
 * When a row's default flag in entryentity is switched on, clears it in every other row, leaving
 * that row as the only default.
 */
package kd.scm.pbd.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class PbdExtensionEdit extends AbstractBasePlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to true acts; turning a row off, including the false values set below,
        // changes no other row.
        if ("default".equals(e.getProperty().getName()) && (boolean) e.getChangeSet()[0].getNewValue()){
            int count = getModel().getEntryRowCount("entryentity");
            int currentIndex = e.getChangeSet()[0].getRowIndex();
            for (int i=0;i<count;i++){
                if (i!=currentIndex){
                    getModel().setValue("default", false, i);
                }
            }
        }
    }
}

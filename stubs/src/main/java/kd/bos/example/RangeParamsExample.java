// The host's part for one form, as an example: opens the range parameter form with two ranges, runs its
// "confirm" operation and prints the ranges the form returns.
package kd.bos.example;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.domain.model.esconfig.EsRangeAggParam;
import kd.scm.pbd.formplugin.PbdParamsSetupForRangeAggEdit;

public class RangeParamsExample {
    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_rangeaggparams");
        parameter.setCustomParam(PbdParamsSetupForRangeAggEdit.PARAMS,
                "[{\"key\":\"cheap\",\"from\":0,\"to\":100},{\"key\":\"dear\",\"from\":100,\"to\":1000}]");
        FormView view = new FormView(parameter, new PbdParamsSetupForRangeAggEdit());
        view.invokeOperation("confirm");
        @SuppressWarnings("unchecked")
        List<EsRangeAggParam> ranges = (List<EsRangeAggParam>) view.getReturnData();
        for (EsRangeAggParam range : ranges) {
            System.out.println(range.getKey() + ": " + range.getFrom() + " - " + range.getTo());
        }
    }
}

/*
 * Stand-in of the host platform's form view.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

	IDataModel getModel();

	String getPageId();

	IFormView getParentView();

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showForm(FormShowParameter parameter);

	/** Hands data to the parent form, which receives it when this form closes. */
	void returnDataToParent(Object data);

	void close();

	void updateView();
}

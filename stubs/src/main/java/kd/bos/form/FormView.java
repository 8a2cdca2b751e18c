/*
 * Stand-in of the host platform's form view: a page over a model holding one DynamicObject, with
 * a parent view and a page id of its own. It records what a real page would show or do: tip and
 * error notifications, the forms it shows, the data it returns to its parent, its closing and
 * the updates of its view, each readable with a getter. Views are found by their page id.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

	private static final AtomicLong NEXT_PAGE = new AtomicLong();
	private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

	private final IDataModel model;
	private final IFormView parentView;
	private final String pageId = "page" + NEXT_PAGE.incrementAndGet();
	private final List<String> tipNotifications = new ArrayList<>();
	private final List<String> errorNotifications = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private Object returnedData;
	private boolean closed;
	private int viewUpdates;

	public FormView(DynamicObject data, IFormView parentView) {
		this.model = new DataModel(data);
		this.parentView = parentView;
		PAGES.put(pageId, this);
	}

	/** The view of a page id, or null. */
	public static FormView ofPage(String pageId) {
		return pageId == null ? null : PAGES.get(pageId);
	}

	public FormView(DynamicObject data) {
		this(data, null);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public IFormView getParentView() {
		return parentView;
	}

	@Override
	public void showTipNotification(String message) {
		tipNotifications.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		errorNotifications.add(message);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void returnDataToParent(Object data) {
		returnedData = data;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public void updateView() {
		viewUpdates++;
	}

	public List<String> getTipNotifications() {
		return tipNotifications;
	}

	public List<String> getErrorNotifications() {
		return errorNotifications;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	/** The data last returned to the parent, or null. */
	public Object getReturnedData() {
		return returnedData;
	}

	public boolean isClosed() {
		return closed;
	}

	/** How many times the view was updated. */
	public int getViewUpdates() {
		return viewUpdates;
	}
}

/*
 * Holds a short doctor record and converts it to and from a FormNode tree. parse reads attributes
 * and the a, e and c child nodes into a new instance through the add methods. toXML writes the
 * same attributes and children back, so the two match apart from u0 and keywords. merge overwrites
 * some fields in place from another instance.
 */
package com.elbetec.praxis_app.doctors;

import app.core.Res;

import com.elbetec.praxis_app.account.model.Colleague;

import xml.FormNode;

import java.util.ArrayList;
import java.util.List;

public class DoctorShortInfo {

	private static final String TAG = "doc:";
	public String id = "";
	public String praxis_id = "";
	public String user_id = "";
	public String name = "";
	public List<String> addresses = new ArrayList<String>();
	public List<String> employees = new ArrayList<String>();
	public List<Colleague> colleagues = new ArrayList<Colleague>();
	/**
	 * keywords is never set by parse and starts as null, unlike the string fields, which start
	 * empty.
	 */
	public String keywords;
	public boolean hasApp, collegueHasApp;
	public boolean u0 = false;

	public DoctorShortInfo(String id, String name, String user_id, String praxis_id, boolean hasApp, boolean collegueHasApp) {
		this.id = id;
		this.user_id = user_id;
		this.praxis_id = praxis_id;
		this.name = name;
		this.hasApp = hasApp;
		this.collegueHasApp = collegueHasApp;
	}

	/**
	 * Missing string attributes become empty strings and missing flags become "0", so these fields
	 * never hold null after parsing. A flag is true only for the exact value "1", so app="yes"
	 * gives false.
	 */
	public static DoctorShortInfo parse(final FormNode _node) {
		String _name = _node.getAttribute("n");
		if (_name == null) {
			_name = "";
		}
		String _id = _node.getAttribute("id");
		if (_id == null) {
			_id = "";
		}
		String praxis_id = _node.getAttribute("p_id");
		if (praxis_id == null) {
			praxis_id = "";
		}
		String _user_id = _node.getAttribute("u_id");
		if (_user_id == null) {
			_user_id = "";
		}
		String _app = _node.getAttribute("app");
		if (_app == null) {
			_app = "0";
		}
		String _c_app = _node.getAttribute("c_app");
		if (_c_app == null) {
			_c_app = "0";
		}
		final DoctorShortInfo sd = new DoctorShortInfo(_id, _name, _user_id, praxis_id, _app.equals("1"), _c_app.equals("1"));
		// u0 is read only in the kin app variant; any other value, including a missing attribute,
		// leaves it false.
		if (Res.getString("app_var").equals("kin")) {
			String u0 = _node.getAttribute("u0");
			if ("0".equals(u0)) {
				sd.u0 = false;
			} else if ("1".equals(u0)){
				sd.u0 = true;
			}
		}
		// Address texts are trimmed and blank ones are dropped, so " Main St " is stored as "Main
		// St".
		for (FormNode f : _node.getChildren("a")) {
			final String text = f.text;
			if (text != null) {
				final String trim = text.trim();
				if (!trim.equals("")) {
					sd.addAddress(trim);
				}
			}
		}
		for (FormNode f : _node.getChildren("e")) {
			final String text = f.text;
			if (text != null) {
				final String trim = text.trim();
				// Employee nodes with null text are skipped, while blank text falls back to the
				// node's name attribute.
				if (trim.equals("")) {
					sd.addEmployee(f.getAttribute("name",""));
				} else {
					sd.addEmployee(trim);
				}
			}
		}
		for (FormNode f : _node.getChildren("c")) {

			final Colleague colleague = new Colleague();
			String collegueApp = f.getAttribute("app");
			if(collegueApp == null) {
				collegueApp = "0";
			}
			String collegueName = f.getAttribute("name");
			if(collegueName == null) {
				collegueName = "";
			}
			colleague.name = collegueName;
			colleague.hasPraxisApp = collegueApp.equals("1");

			sd.addColleague(colleague);
		}
		return sd;
	}

	public void addAddress(final String _address) {
		addresses.add(_address);
	}

	public void addColleague(final Colleague _Colleague) {
		colleagues.add(_Colleague);
	}

	public void addEmployee(final String _employee) {
		employees.add(_employee);
	}

	public String getFirstAddress() {
		if (addresses.size() == 0) {
			return "";
		}
		return addresses.get(0);
	}

	/**
	 * Replaces id, name, both app flags and the address list with those of _info, after which both
	 * objects share the same list. praxis_id, user_id, employees, colleagues and u0 keep their
	 * current values.
	 */
	public void merge(final DoctorShortInfo _info) {
		id = _info.id;
		name = _info.name;
		hasApp = _info.hasApp;
		collegueHasApp = _info.collegueHasApp;
		addresses = _info.addresses;
	}

	@Override
	public String toString() {
		return "Doc: " + name + " ["+id+"] addresses: " + addresses.size();
	}

	/**
	 * The form parse reads back; u0 and keywords are not written.
	 */
	public String toXML() {
		final FormNode doc = new FormNode("doctor");
		doc.setAttribute("n", name);
		doc.setAttribute("id", id);
		doc.setAttribute("p_id", praxis_id);
		doc.setAttribute("u_id", user_id);
		doc.setAttribute("app", hasApp ? "1" : "0");
		doc.setAttribute("c_app", collegueHasApp ? "1" : "0");
		for (String s : addresses) {
			final FormNode a = new FormNode("a");
			a.text = s;
			doc.children.add(a);
		}
		// Employees are always written as text, so an employee parsed from a name attribute is
		// read back from its text next time.
		for (String s : employees) {
			final FormNode e = new FormNode("e");
			e.text = s;
			doc.children.add(e);
		}
		for (Colleague c : colleagues) {
			final FormNode e = new FormNode("c");
			e.setAttribute("name", c.name);
			e.setAttribute("app", c.hasPraxisApp ? "1" : "0");
			doc.children.add(e);
		}
		return doc.toString();
	}
}

/*
 * Builds domain objects from the app's bundled XML resources with a pull parser. Each method walks
 * the parser events: an opening element tag creates a fresh object, child tags fill its fields
 * through nextText, and the closing element tag either stores the object or compares it against
 * the wanted id. Lists are created on the start-document event, so they exist before any element
 * is added. Error handling differs by method: readAddresses falls back to an empty list, while
 * readOccupations and readAllPayTypes give null and the single lookups give null.
 */
package com.valravik.utils;

import android.content.res.XmlResourceParser;

import com.valravik.R;
import com.valravik.domain.Address;
import com.valravik.domain.Occupation;
import com.valravik.pay.PayType;
import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;
import java.util.Collections;

public abstract class PullXMLReader {
	/**
	 * Keeps every address whose parent id equals parentAddressId, plus any whose id is 0
	 * regardless of parent; e.g. with parentAddressId 5, entries with pid 5 and any with id 0 are
	 * returned, sorted.
	 */
	public static ArrayList<Address> readAddresses(int parentAddressId) {
		XmlResourceParser parser = ActivityGlobal.getContext().getResources()
				.getXml(R.xml.addresses);

		ArrayList<Address> addresses = null;

		Address address = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_DOCUMENT:
					addresses = new ArrayList<Address>();
					break;
				case XmlResourceParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("address")) {
						address = new Address();
					} else if (address != null) {
						if (name.equalsIgnoreCase("id")) {
							address.setAddressId(Integer.valueOf(parser
									.nextText()));
						} else if (name.equalsIgnoreCase("name")) {
							address.setName(parser.nextText());
						} else if (name.equalsIgnoreCase("pid")) {
							address.setParentId(Integer.valueOf(parser
									.nextText()));
						}else if (name.equalsIgnoreCase("sort")) {
							address.setSort(parser
									.nextText());
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("address") && address != null) {
						if(address.getAddressId()==0 || address.getParentId()==parentAddressId){
							addresses.add(address);
						}
						address = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			// Collections.sort relies on the natural ordering of Address.
			Collections.sort(addresses);
		} catch (Exception e) {
			e.printStackTrace();
			addresses = new ArrayList<Address>();
		}
		return addresses;
	}

	/**
	 * Returns the first address whose id matches at its closing tag, without reading the rest of
	 * the file; no match or an error gives null.
	 */
	public static Address readAddress(int addressId) {
		XmlResourceParser parser = null;
		try {
			parser = ActivityGlobal.getContext().getResources()
					.getXml(R.xml.addresses);

			Address address = null;

			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("address")) {
						address = new Address();
					} else if (address != null) {
						if (name.equalsIgnoreCase("id")) {
							address.setAddressId(Integer.valueOf(parser
									.nextText()));
						} else if (name.equalsIgnoreCase("name")) {
							address.setName(parser.nextText());
						} else if (name.equalsIgnoreCase("pid")) {
							address.setParentId(Integer.valueOf(parser
									.nextText()));
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("address") && address != null) {
						// Non-matching addresses are dropped at once, so at most one is held in
						// memory.
						if (address.getAddressId() == addressId) {
							return address;
						} else {
							address = null;
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		return null;
	}

	/**
	 * Collects every occupation element in file order; an error gives null rather than an empty
	 * list.
	 */
	public static ArrayList<Occupation> readOccupations() {
		XmlResourceParser parser = ActivityGlobal.getContext().getResources()
				.getXml(R.xml.occupations);

		ArrayList<Occupation> occupations = null;

		Occupation occupation = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_DOCUMENT:
					occupations = new ArrayList<Occupation>();
					break;
				case XmlResourceParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("occupation")) {
						occupation = new Occupation();
					} else if (occupation != null) {
						if (name.equalsIgnoreCase("id")) {
							occupation.setOccupationId(Integer.valueOf(parser
									.nextText()));
						} else if (name.equalsIgnoreCase("name")) {
							occupation.setOccupation(parser.nextText());
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					// The null check skips a closing tag that has no open occupation.
					if (name.equalsIgnoreCase("occupation") && occupation!=null) {
						occupations.add(occupation);
						occupation = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			occupations = null;
			e.printStackTrace();
		}
		return occupations;
	}

	/**
	 * Stops at the first occupation whose id matches; no match or an error gives null.
	 */
	public static Occupation readOccupation(int id) {
		XmlResourceParser parser = ActivityGlobal.getContext().getResources()
				.getXml(R.xml.occupations);

		Occupation occupation = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("occupation")) {
						occupation = new Occupation();
					} else if (occupation != null) {
						if (name.equalsIgnoreCase("id")) {
							occupation.setOccupationId(Integer.valueOf(parser
									.nextText()));
						} else if (name.equalsIgnoreCase("name")) {
							occupation.setOccupation(parser.nextText());
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("occupation") && occupation != null) {
						if (occupation.getOccupationId() == id) {
							return occupation;
						} else {
							occupation = null;
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			// Reaching the end of the document means nothing matched, so the result is cleared.
			occupation = null;
		} catch (Exception e) {
			occupation = null;
			e.printStackTrace();
		}
		return occupation;
	}

	/**
	 * Reads every type element with its id, name and alias in file order; an error gives null.
	 */
	public static ArrayList<PayType> readAllPayTypes() {
		XmlResourceParser parser = ActivityGlobal.getContext().getResources()
				.getXml(R.xml.pay_types);

		ArrayList<PayType> types = null;

		PayType type = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_DOCUMENT:
					types = new ArrayList<PayType>();
					break;
				case XmlResourceParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("type")) {
						type = new PayType();
					} else if (type != null) {
						if (name.equalsIgnoreCase("id")) {
							type.setId(Integer.valueOf(parser
									.nextText()));
						} else if (name.equalsIgnoreCase("name")) {
							type.setName(parser.nextText());
						}else if (name.equalsIgnoreCase("alias")) {
							type.setAlias(parser.nextText());
						}
					}
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("type") && type!=null) {
						types.add(type);
						type = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			types = null;
			e.printStackTrace();
		}
		return types;
	}
}

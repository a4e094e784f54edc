package com.calretro.busquery.dbinfo;

/**
 * One route, one line of the city's route file. Names are in the loaded language.
 */
public class RouteInfo {
	public String routeId;
	public String name;
	// HTML colour from the "name@@color" column, "" when there is none
	public String color;
	public String departure;
	public String destination;

	// operator, the text after "##" in the english column
	String company;

	/**
	 * The operator, or "" when the English route column has no "##" part.
	 */
	public String getCompanyName() {
		return company;
	}
}

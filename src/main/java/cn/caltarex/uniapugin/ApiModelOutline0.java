/*
 * Declares an empty final class in the plugin package, with no members.
 */
package cn.caltarex.uniapugin;

public final class ApiModelOutline0 {}

/*
 * Declares a class with no fields or methods.
 */
package cn.lorlelia.lorlelia.conf;

public class ConfController {

}

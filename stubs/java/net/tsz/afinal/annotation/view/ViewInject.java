// Stand-in for the afinal library (net.tsz.afinal.annotation.view.ViewInject), which Maven Central
// does not serve. Marks a field that FinalActivity.initInjectedView fills with the view of that id.
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	public int id();
}

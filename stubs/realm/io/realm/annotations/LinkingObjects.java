// Stand-in for Realm Java (io.realm.annotations.LinkingObjects): a RealmResults field that lists the objects linking here.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    /**
     * Name of the link field, in the element class of the annotated RealmResults, that points at
     * the owner of the field.
     */
    String value();
}

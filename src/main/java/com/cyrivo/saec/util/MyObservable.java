/*
 * Observable that stores a Type given at construction and marks itself changed before each notify,
 * so every notifyObservers call reaches the registered observers without a separate setChanged
 * call.
 */
package com.cyrivo.saec.util;

import java.lang.reflect.Type;
import java.util.Observable;

public class MyObservable extends Observable {
    private Type _parent;

    public MyObservable(Type type) {
        _parent = type;
    }

    public Type getParent()
    {
        return _parent;
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}

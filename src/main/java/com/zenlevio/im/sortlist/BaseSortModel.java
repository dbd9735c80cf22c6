/*
 * Wraps a bean of any type T with three spelling strings, set and read by other code. No field is
 * checked or derived here, and each one stays null until its setter runs.
 */
package com.zenlevio.im.sortlist;

/**
 * A bean with its pinyin spellings, sorted by BaseComparator.
 */
public class BaseSortModel<T> {
    private T bean;
    /**
     * Whatever text the caller sets; its length and case are not enforced.
     */
    private String firstLetter;
    private String wholeSpell;
    private String simpleSpell;

    public T getBean() {
        return bean;
    }

    public void setBean(T bean) {
        this.bean = bean;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getWholeSpell() {
        return wholeSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }

    public void setSimpleSpell(String simpleSpell) {
        this.simpleSpell = simpleSpell;
    }
}

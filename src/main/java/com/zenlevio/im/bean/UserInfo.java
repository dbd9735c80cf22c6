/*
 * Holds a user's editable profile and lets a screen tell whether an edited copy differs from the
 * original. clone() gives the copy its own interest list, so edits to the copy never reach the
 * original. equals() compares every field, but treats null and empty text as equal, and a null
 * interest list as equal to an empty one. hashCode() applies the same normalisation, so objects
 * that compare equal also hash alike. setInterest turns code-list text in several formats into a
 * fresh list.
 */
package com.zenlevio.im.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detailed profile of a user (USER_GET_URL). UserDetailInfo edits a clone and compares it with
 * equals() to see whether anything changed.
 */
public class UserInfo implements Cloneable {

    private String name;

    private String address;

    private String email;

    private String company;

    private String position;

    private String school;

    private String description;

    /** Index into R.array.education. */
    private int education;

    /** Index into R.array.income. */
    private int income;

    /** Index into R.array.industry. */
    private int industry;

    private int areaId;

    /** 1 public. */
    private int publishDetail;

    /** 1 public. */
    private int publishName;

    /** Not 0 when verified. */
    private int certificationStatus;

    /** Interest codes "001".."012". */
    private List<String> interest;

    /** 0 married, 1 unmarried, 2 divorced, 3 secrecy (the screen's default). */
    private int married = 3;

    public UserInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMarried() {
        return married;
    }

    public void setMarried(int married) {
        this.married = married;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getEducation() {
        return education;
    }

    public void setEducation(int education) {
        this.education = education;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getIndustry() {
        return industry;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getPublishDetail() {
        return publishDetail;
    }

    public void setPublishDetail(int publishDetail) {
        this.publishDetail = publishDetail;
    }

    public int getPublishName() {
        return publishName;
    }

    public void setPublishName(int publishName) {
        this.publishName = publishName;
    }

    public int getCertificationStatus() {
        return certificationStatus;
    }

    public void setCertificationStatus(int certificationStatus) {
        this.certificationStatus = certificationStatus;
    }

    public List<String> getInterest() {
        return interest;
    }

    /**
     * Takes the codes as list text: "[001, 005]" (a List's toString), ["001","005"] (JSON) or
     * "001,005".
     */
    public void setInterest(String interest) {
        // A null input sets the list to null. Any other input, even "" or "[]", produces a list
        // that may be empty; equals treats the two outcomes as the same.
        if (interest == null) {
            this.interest = null;
            return;
        }
        // Trimming first keeps surrounding spaces from hiding the brackets.
        String text = interest.trim();
        // Brackets come off only when both ends have them: "[001" keeps its bracket and becomes
        // the code "[001".
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        List<String> codes = new ArrayList<>();
        // Example: "[001, 005]" loses its brackets to become "001, 005", splits into "001" and "
        // 005", and trims to 001 and 005. The JSON form ["001","005"] splits into "\"001\"" and
        // "\"005\"", and each part then loses its quotes.
        for (String part : text.split(",")) {
            String code = part.trim();
            // A part that is a lone quote character both starts and ends with a quote; the length
            // check stops substring(1, 0) from throwing on it.
            if (code.length() >= 2 && code.startsWith("\"") && code.endsWith("\"")) {
                code = code.substring(1, code.length() - 1);
            }
            // Empty parts, as from "[]" or "001,,005", are dropped, so "[]" yields an empty list
            // rather than one holding "".
            if (code.length() > 0) {
                codes.add(code);
            }
        }
        this.interest = codes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies every field as is; strings and ints are fine to share, but the
        // interest list would still be the same object.
        UserInfo copy = (UserInfo) super.clone();
        if (interest != null) {
            // Without this, adding a code to the copy would also change the original, and equals
            // would then see no difference. A null list stays null.
            copy.interest = new ArrayList<>(interest);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        // The interest comparison depends on order: ["001","005"] and ["005","001"] are not equal.
        return education == other.education
                && married == other.married
                && income == other.income
                && industry == other.industry
                && areaId == other.areaId
                && publishDetail == other.publishDetail
                && publishName == other.publishName
                && certificationStatus == other.certificationStatus
                && same(name, other.name)
                && same(address, other.address)
                && same(email, other.email)
                && same(company, other.company)
                && same(position, other.position)
                && same(school, other.school)
                && same(description, other.description)
                && sameCodes(interest, other.interest);
    }

    @Override
    public int hashCode() {
        // An empty list is hashed as null, matching sameCodes. married is left out of the hash,
        // which only drops a field, so equal objects still hash alike.
        List<String> codes = interest == null || interest.isEmpty() ? null : interest;
        return Arrays.hashCode(new Object[]{text(name), text(address), text(email), text(company), text(position),
                text(school), text(description), education, income, industry, areaId, publishDetail, publishName,
                certificationStatus, codes});
    }

    /** A missing text and an empty one are the same (the form shows both as an empty field). */
    private static boolean same(String a, String b) {
        // Example: null and "" are equal, but " " and "" differ, because nothing here trims.
        return text(a).equals(text(b));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** A missing list and an empty one both mean "no interests". */
    private static boolean sameCodes(List<String> a, List<String> b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        // Both lists are non-empty here, so List.equals compares them element by element, in
        // order.
        return a.equals(b);
    }
}

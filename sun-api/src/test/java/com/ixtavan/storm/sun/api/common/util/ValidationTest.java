/*
 * Exercises ListUtil.validate on lists of Validatable models, its throwing overload, and PageDto's
 * page arithmetic. The rel helper builds a ChatroomUnitRel from a chatroom and a unit, so each
 * case varies just one field.
 */
package com.ixtavan.storm.sun.api.common.util;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.model.ChatroomUnitRel;
import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ValidationTest {

    private static ChatroomUnitRel rel(String chatroom, Integer unit) {
        ChatroomUnitRel rel = new ChatroomUnitRel();
        rel.setChatroom(chatroom);
        rel.setUnit(unit);
        return rel;
    }

    @Test
    public void listIsValidOnlyWhenNonEmptyAndEveryElementIsValid() {
        // Unit 0 is accepted, so the lower bound on unit is inclusive.
        assertTrue(ListUtil.validate(Arrays.asList(rel("1@chatroom", 0), rel("2@chatroom", 7))));
        assertFalse(ListUtil.validate(null));
        assertFalse(ListUtil.validate(Collections.<ChatroomUnitRel>emptyList()));
        // One bad element, with unit -1, fails the whole list even though the first element is
        // valid.
        assertFalse(ListUtil.validate(Arrays.asList(rel("1@chatroom", 0), rel("1@chatroom", -1))));
        assertFalse(ListUtil.validate(Arrays.asList(rel("no-at", 1))));
        // A null element makes validate return false rather than throw, because it checks for null
        // before calling isValid.
        assertFalse(ListUtil.validate(Arrays.asList(rel("1@chatroom", 1), null)));
    }

    @Test
    public void invalidFeedbackListThrowsTheGivenException() {
        ParamException toThrow = new ParamException();
        try {
            // This constructor fills only logicId, chatroom and md5, so id and type stay null,
            // isValid fails, and the given exception is thrown.
            ListUtil.validate(Collections.singletonList(new SunTaskFeedback(1, "1@chatroom", "md5")), toThrow,
                    "C", "m", "p");
            fail();
        } catch (ParamException e) {
            // Compares the caught exception with the instance that was passed in.
            assertEquals(toThrow, e);
        }
    }

    @Test
    public void pagesAreOneBasedAndANullPageIsTheDefault() {
        // A null argument yields a valid default page whose offset is 0.
        PageDto page = new PageDto(null);
        assertTrue(page.isValid());
        assertEquals(0, page.getOffset());
        PageDto third = page.nextPage().nextPage();
        // Two nextPage calls reach the third page, whose offset is two page sizes, e.g. 40 if the
        // size were 20.
        assertEquals(2 * page.getPageSize(), third.getOffset());
        assertEquals(page.getPageSize(), third.getPageSize());
        // Page numbers are 1-based, so page 0 makes the PageDto invalid.
        page.setPageNum(0);
        assertFalse(page.isValid());
    }
}

/*
 * Holds drawable ids as public static ints of two kinds: literal values grouped by name pattern,
 * and named images copied from R when the class initialises. No field is final, so any code can
 * reassign one and every later reader sees the new value. Nothing here checks an id, so callers
 * get whatever int the field holds at that moment.
 */
package app.compose;

import top.valvarex.timemachine.app.R;

public abstract class DrawableIds {
	/**
	 * The uppercase group has no gaps, one value per name from 2131230965 for A up to 2131230990
	 * for Z, 26 values in all.
	 */
	public static int drawableA = 2131230965;
	public static int drawableB = 2131230966;
	public static int drawableC = 2131230967;
	public static int drawableD = 2131230968;
	public static int drawableE = 2131230969;
	public static int drawableF = 2131230970;
	public static int drawableG = 2131230971;
	public static int drawableH = 2131230972;
	public static int drawableI = 2131230973;
	public static int drawableJ = 2131230974;
	public static int drawableK = 2131230975;
	public static int drawableL = 2131230976;
	public static int drawableM = 2131230977;
	public static int drawableN = 2131230978;
	public static int drawableO = 2131230979;
	public static int drawableP = 2131230980;
	public static int drawableQ = 2131230981;
	public static int drawableR = 2131230982;
	public static int drawableS = 2131230983;
	public static int drawableT = 2131230984;
	public static int drawableU = 2131230985;
	public static int drawableV = 2131230986;
	public static int drawableW = 2131230987;
	public static int drawableX = 2131230988;
	public static int drawableY = 2131230989;
	public static int drawableZ = 2131230990;

	/**
	 * The lowercase group ends just below the uppercase one (z is 2131230964 and A is 2131230965),
	 * but its own values are not contiguous.
	 */
	public static int drawableLowerA = 2131230799;
	public static int drawableLowerB = 2131230800;
	public static int drawableLowerC = 2131230801;
	/**
	 * The value jumps from 2131230801 for c to 2131230816 for d, and later gaps follow, such as j
	 * at 2131230831 to k at 2131230833.
	 */
	public static int drawableLowerD = 2131230816;
	public static int drawableLowerE = 2131230823;
	public static int drawableLowerF = 2131230827;
	public static int drawableLowerG = 2131230828;
	public static int drawableLowerH = 2131230829;
	public static int drawableLowerI = 2131230830;
	public static int drawableLowerJ = 2131230831;
	public static int drawableLowerK = 2131230833;
	public static int drawableLowerL = 2131230834;
	public static int drawableLowerM = 2131230835;
	public static int drawableLowerN = 2131230836;
	/**
	 * This is the largest step in the group: n is 2131230836 and o is 2131230917, a difference of
	 * 81.
	 */
	public static int drawableLowerO = 2131230917;
	public static int drawableLowerP = 2131230918;
	public static int drawableLowerQ = 2131230919;
	public static int drawableLowerR = 2131230920;
	public static int drawableLowerS = 2131230939;
	public static int drawableLowerT = 2131230943;
	public static int drawableLowerU = 2131230959;
	public static int drawableLowerV = 2131230960;
	public static int drawableLowerW = 2131230961;
	public static int drawableLowerX = 2131230962;
	public static int drawableLowerY = 2131230963;
	public static int drawableLowerZ = 2131230964;

	/**
	 * This group starts right after drawableZ (2131230990 + 1) but also has gaps: c0 to
	 * reportEmptyAnimation skips 2131230994.
	 */
	public static int drawableLowerA0 = 2131230991;
	public static int drawableLowerB0 = 2131230992;
	public static int drawableLowerC0 = 2131230993;
	public static int reportEmptyAnimation = 2131230995;
	/**
	 * The value skips 2131230996 and 2131230997 after reportEmptyAnimation.
	 */
	public static int drawableLowerE0 = 2131230998;
	public static int drawableLowerF0 = 2131230999;
	public static int drawableLowerG0 = 2131231000;
	public static int drawableLowerH0 = 2131231001;
	public static int drawableLowerI0 = 2131231002;
	public static int drawableLowerJ0 = 2131231003;
	public static int drawableLowerK0 = 2131231004;
	public static int drawableLowerL0 = 2131231005;
	/**
	 * The value steps from 2131231005 for l0 to 2131231010, leaving four values between them
	 * unused.
	 */
	public static int drawableLowerM0 = 2131231010;

	/**
	 * Named images, read from R.
	 */
	public static int tabRecord = R.drawable.tab_record;
	/**
	 * Tab fields come in pairs, a plain image followed by its selected variant, and each pair
	 * reads two different R entries.
	 */
	public static int tabRecordSelected = R.drawable.tab_record_selected;
	public static int tabChat = R.drawable.tab_chat;
	public static int tabChatSelected = R.drawable.tab_chat_selected;
	public static int tabReport = R.drawable.tab_report;
	public static int tabReportSelected = R.drawable.tab_report_selected;
	public static int tabProfile = R.drawable.tab_profile;
	public static int tabProfileSelected = R.drawable.tab_profile_selected;
	/**
	 * These fields read R at class initialisation, so they follow the built resources, while the
	 * literal groups above change only when this file is edited.
	 */
	public static int recordFirstIcon = R.drawable.record_first_icon;
	public static int recordSecondIcon = R.drawable.record_second_icon;
	public static int recordThirdImage = R.drawable.record_third_image;
	public static int recordFourthImage = R.drawable.record_fourth_image;
	public static int recordFifthImage = R.drawable.record_fifth_image;
	public static int recordSixthImage = R.drawable.record_sixth_image;
	public static int cardIcon = R.drawable.card_icon;
	public static int defaultAvatar = R.drawable.default_avatar;
	public static int emptyFamily = R.drawable.empty_family;
	public static int emptyFavorites = R.drawable.empty_favorites;
	public static int favoritesIcon = R.drawable.favorites_icon;
	public static int textRecordIcon = R.drawable.text_record_icon;
	public static int icShare = R.drawable.ic_share;
	/**
	 * bg_morning, bg_noon and bg_night read the same R entries as morningBackground,
	 * noonBackground and nightBackground, so each pair starts equal but can differ once either
	 * field is reassigned.
	 */
	public static int bg_morning = R.drawable.cover_morning;
	public static int bg_noon = R.drawable.cover_noon;
	public static int bg_night = R.drawable.cover_night;
	public static int morningBackground = R.drawable.cover_morning;
	public static int noonBackground = R.drawable.cover_noon;
	public static int nightBackground = R.drawable.cover_night;
	public static int avatarBoy = R.drawable.avatar_boy;
	public static int avatarGirl = R.drawable.avatar_girl;
	/**
	 * avatarFather and avatarMother read avatar_dad and avatar_mom, which are not the entries read
	 * by DEFAULT_FATHER_AVATAR_RES and DEFAULT_MOTHER_AVATAR_RES (ic_avatar_dad and
	 * ic_avatar_mom).
	 */
	public static int avatarFather = R.drawable.avatar_dad;
	public static int avatarMother = R.drawable.avatar_mom;
	/**
	 * avatarGrandfather, avatarGrandmother and avatarDefault share their R entries with
	 * DEFAULT_GRANDPA_AVATAR_RES, DEFAULT_GRANDMA_AVATAR_RES and DEFAULT_BABY_AVATAR_RES.
	 */
	public static int avatarGrandfather = R.drawable.ic_avatar_grandpa;
	public static int avatarGrandmother = R.drawable.ic_avatar_grandma;
	public static int avatarDefault = R.drawable.ic_avatar_default;
	public static int DEFAULT_DAUGHTER_AVATAR_RES = R.drawable.ic_avatar_daughter;
	public static int DEFAULT_SON_AVATAR_RES = R.drawable.ic_avatar_son;
	public static int DEFAULT_FATHER_AVATAR_RES = R.drawable.ic_avatar_dad;
	public static int DEFAULT_MOTHER_AVATAR_RES = R.drawable.ic_avatar_mom;
	public static int DEFAULT_GRANDPA_AVATAR_RES = R.drawable.ic_avatar_grandpa;
	public static int DEFAULT_GRANDMA_AVATAR_RES = R.drawable.ic_avatar_grandma;
	public static int DEFAULT_BABY_AVATAR_RES = R.drawable.ic_avatar_default;
}

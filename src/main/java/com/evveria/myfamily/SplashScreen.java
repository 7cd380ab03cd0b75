/*
 * Shows a splash layout, then makes sure the relationship lookup table is filled before handing
 * control to MainActivity. onCreate counts the stored rows through the shared relationDb. When the
 * count is short it starts SplashLoader, which runs insertRelationData on a worker thread and then
 * opens MainActivity from the main thread. When the count is already high enough, onCreate opens
 * MainActivity directly. Each use of relationDb is bracketed by open and close, and the count is
 * closed before any seeding starts, so the two phases never hold it open at the same time.
 */
package com.evveria.myfamily;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SplashScreen extends AppCompatActivity {

    /**
     * Built when the activity object is constructed, before onCreate runs, with the activity
     * itself as argument. The same instance is used both for the row count in onCreate and for the
     * inserts done by SplashLoader, which reaches it through the enclosing SplashScreen.
     */
    private FamilyDatabase relationDb = new FamilyDatabase(this);
    ///////////////////////////////////////////////////////
    // Initial relationship data load
    ///////////////////////////////////////////////////////
    class SplashLoader extends AsyncTask<Void, Void, String> {

        /**
         * Calls only the superclass, so nothing is prepared on the main thread before the
         * background work starts. Anything that must happen before seeding, such as showing
         * progress, would go here.
         */
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // insert relationship data in the background
        @Override
        protected String doInBackground(Void... arg0) {
            // Runs on the AsyncTask worker thread and hands the empty varargs array on to
            // loadData, which ignores it. Whatever loadData returns becomes the argument of
            // onPostExecute.
            return loadData(arg0);
        }

        /**
         * AsyncTask calls this on the main thread only after doInBackground has returned.
         * Navigation therefore waits until every insert and the closing of the database are done.
         */
        @Override
        protected void onPostExecute(String strFromDoInBg) {
            // The value received here is always null, because loadData returns null and
            // openMainActivity never reads its parameter.
            openMainActivity(strFromDoInBg);
        }

        // populate the relationship table
        protected String loadData(Void... arg0) {
            // Reaches the outer activity's private method through the inner-class link. The whole
            // open, insert and close sequence runs off the main thread, so the splash layout stays
            // responsive while rows are written.
            insertRelationData();

            // No result is needed, since the loader signals completion only by reaching
            // onPostExecute. The String type parameter exists just to carry this null.
            return null;
        }

        // open main activity
        protected void openMainActivity(String strFromDoInBg) {
            // An explicit intent bound to MainActivity, built from the outer activity because this
            // method runs inside the inner class.
            Intent i = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(i);
            // Finishing the splash removes it from the back stack, so pressing Back in
            // MainActivity does not return here.
            finish();
        }
    }

    /**
     * Writes the whole lookup table in one pass, between a single open and a single close. Each
     * row has four strings: a four-character code, the Chinese term with its pinyin, an English
     * term and a Malay term. The section comments show the code layout: a leading 1 marks the same
     * or younger generations and a leading 4 the older ones. The second character gives the number
     * of generations away, so "1101" is one level down and "4201" two levels up. Some codes
     * contain letters, so they are strings rather than numbers.
     */
    private void insertRelationData() {
        relationDb.open();

        // A placeholder row with code "0000" and empty strings is inserted before any real
        // relationship. It is counted with them: the table is taken as seeded only when all 274
        // rows are there.
        relationDb.insertRelationship("0000", "", "", "");

        //Same Generation
        relationDb.insertRelationship("1001", "我 wǒ", "Me", "Saya");
        // Rows are not inserted in code order and no step sorts them. Anything needing a
        // particular order must sort by code itself rather than rely on insertion order.
        relationDb.insertRelationship("1002", "老婆 lǎo pó", "Wife", "Isteri");
        relationDb.insertRelationship("1003", "老公 lǎo gōng", "Hubby", "Suami");
        // From here most kin come as triples: an elder form, a younger form, and a third row whose
        // text joins both with a slash. An example is 1004, 1005 and then 1006. The combined row
        // gives a term to use when relative age is not known.
        relationDb.insertRelationship("1004", "哥哥 gē gē", "Brother", "Abang");
        relationDb.insertRelationship("1005", "弟弟 dì dì", "Brother", "Adik");
        // The combined text has two spaces before the pinyin, unlike its neighbours. The stored
        // string keeps that spacing exactly.
        relationDb.insertRelationship("1006", "哥哥/弟弟  gē gē/dì dì", "Brother", "Abang/adik");
        relationDb.insertRelationship("1007", "姐姐 jiě jiě", "Sister", "Kakak");
        relationDb.insertRelationship("1008", "妹妹 mèi mei", "Sister", "Adik");
        relationDb.insertRelationship("1009", "姐姐/妹妹  jiě jiě/mèi mei", "Sister", "Kakak/adik");
        relationDb.insertRelationship("1010", "嫂子 sǎo zi", "Sister-in-law", "Kakak ipar");
        relationDb.insertRelationship("1011", "弟妇 dì fù", "Sister-in-law", "Adik ipar");
        relationDb.insertRelationship("1012", "嫂子/弟妇 sǎo zi/dì fù", "Sister-in-law", "Kakak/adik ipar");
        relationDb.insertRelationship("1013", "姐夫 jiě fū", "Brother-in-law", "Abang ipar");
        relationDb.insertRelationship("1014", "妹夫 mèi fū", "Brother-in-law", "Adik ipar");
        relationDb.insertRelationship("1015", "姐夫/妹夫 jiě  fū/mèi fū", "Brother-in-law", "Abang/adik ipar");
        // Several groups below share the same English and Malay values, such as "First cousin" and
        // "Sepupu". Only the code and the Chinese text tell these rows apart.
        relationDb.insertRelationship("1016", "堂哥 táng gē", "First cousin", "Sepupu");
        relationDb.insertRelationship("1017", "堂弟 táng dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1018", "堂哥/堂弟 táng gē/táng dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1019", "堂姐 táng jiě", "First cousin", "Sepupu");
        relationDb.insertRelationship("1020", "堂妹 táng mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1021", "堂姐/堂妹 táng jiě/táng mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1022", "堂嫂 táng sǎo", "First cousin-in-law", "Sepupu ipar");
        // Letter codes such as 102A and 102B are inserted between 1022 and 1023, so the set of
        // codes is not a plain numeric run.
        relationDb.insertRelationship("102A", "堂弟妇 táng dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("102B", "堂嫂/堂弟妇 táng sǎo/táng dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1023", "堂姐夫 táng jiě fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1024", "堂妹夫 táng mèi fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1025", "堂姐夫/堂妹夫 táng jiě fū/táng mèi fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1026", "表哥 biǎo gē", "First cousin", "Sepupu");
        relationDb.insertRelationship("1027", "表弟 biǎo dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1028", "表哥/表弟 biǎo gē/biǎo dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1029", "表姐 biǎo jiě", "First cousin", "Sepupu");
        relationDb.insertRelationship("1030", "表妹 biǎo mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1031", "表姐/表妹 biǎo jiě/biǎo mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1032", "表嫂 biǎo sǎo", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("103A", "表弟妇 biǎo dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("103B", "表嫂/表弟妇 biǎo sǎo/biǎo dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1033", "表姐夫 biǎo jiě fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1034", "表妹夫 biǎo mèi fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1035", "表姐夫/表妹夫 biǎo jiě fū/biǎo mèi fū", "First cousin-in-law", "Sepupu ipar");
        // Codes 10A6 to 10C5 repeat the Chinese text of the cousin rows 1016 to 1035. They differ
        // only in the English value, "Husband's first cousin…", so a lookup by Chinese text alone
        // can match more than one row.
        relationDb.insertRelationship("10A6", "堂哥 táng gē", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10A7", "堂弟 táng dì", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10A8", "堂哥/堂弟 táng gē/táng dì", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10A9", "堂姐táng jiě", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B0", "堂妹 táng mèi", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B1", "堂姐/堂妹 táng jiě/táng mèi", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B2", "堂嫂 táng sǎo", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10BA", "堂弟妇 táng dì fù", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10BB", "堂嫂/堂弟妇 táng sǎo/táng dì fù", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10B3", "堂姐夫 táng jiě fū", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10B4", "堂妹夫 táng mèi fū", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10B5", "堂姐夫/堂妹夫táng jiě fū/táng mèi fū", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10B6", "表哥 biǎo gē", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B7", "表弟 biǎo dì", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B8", "表哥/表弟 biǎo gē/biǎo dì", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10B9", "表姐 biǎo jiě", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10C0", "表妹 biǎo mèi", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10C1", "表姐/表妹 biǎo jiě/biǎo mèi", "Husband's first cousin", "Sepupu");
        relationDb.insertRelationship("10C2", "表嫂 biǎo sǎo", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10CA", "表弟妇 biǎo dì fù", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10CB", "表嫂/表弟妇 biǎo sǎo/biǎo dì fù", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10C3", "表姐夫 biǎo jiě fū", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10C4", "表妹夫 biǎo mèi fū", "Husband's first cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("10C5", "表姐夫/表妹夫 biǎo jiě fū/biǎo mèi fū", "Husband's first cousin-in-law", "Sepupu ipar");
        // Another cousin block follows the same six-row layout of elder, younger and combined
        // forms for each sex. It then adds six in-law rows, including the letter codes 104A and
        // 104B.
        relationDb.insertRelationship("1036", "姑表哥 gū biǎo gē", "First cousin", "Sepupu");
        relationDb.insertRelationship("1037", "姑表弟 gū biǎo dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1038", "姑表哥/姑表弟 gū biǎo gē/ gū biǎo dì", "First cousin", "Sepupu");
        relationDb.insertRelationship("1039", "姑表姐 gū biǎo jiě", "First cousin", "Sepupu");
        relationDb.insertRelationship("1040", "姑表妹 gū biǎo mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1041", "姑表姐/姑表妹 gū biǎo jiě/gū biǎo mèi", "First cousin", "Sepupu");
        relationDb.insertRelationship("1042", "姑表嫂 gū biǎo sǎo", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("104A", "姑表弟妇 gū biǎo dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("104B", "姑表嫂/姑表弟妇 gū biǎo sǎo/gū biǎo dì fù", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1043", "姑表姐夫 gū biǎo jiě fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1044", "姑表妹夫 gū biǎo mèi fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1045", "姑表姐夫/姑表妹夫 gū biǎo jiě fū/gū biǎo mèi fū", "First cousin-in-law", "Sepupu ipar");
        relationDb.insertRelationship("1046", "大舅 dà jiù", "Brother-in-law", "Abang ipar");
        relationDb.insertRelationship("1047", "小舅 xiǎo jiù", "Brother-in-law", "Adik ipar");
        relationDb.insertRelationship("1048", "大舅/小舅 dà jiù/xiǎo jiù", "Brother-in-law", "Abang/adik ipar");
        relationDb.insertRelationship("1049", "大姨 dà yí", "Sister-in-law", "Kakak ipar");
        relationDb.insertRelationship("1050", "小姨 xiǎo yí", "Sister-in-law", "Adik ipar");
        relationDb.insertRelationship("1051", "大姨/小姨 dà yí/xiǎo yí", "Sister-in-law", "Kakak/Adik ipar");
        // Codes 1058 to 1063 are inserted before 1052 to 1057. This is another place where
        // insertion order differs from code order.
        relationDb.insertRelationship("1058", "内嫂 nèi sǎo", "Sister-in-law", "Kakak ipar");
        relationDb.insertRelationship("1059", "内弟妇 nèi dì fù", "Sister-in-law", "Adik ipar");
        relationDb.insertRelationship("1060", "内嫂/内弟妇 nèi sǎo/nèi dì fù", "Sister-in-law", "Kakak/Adik ipar");
        relationDb.insertRelationship("1061", "襟兄 jīn xiōng", "Brother-in-law", "Abang ipar");
        relationDb.insertRelationship("1062", "襟弟 jīn dì", "Brother-in-law", "Adik ipar");
        relationDb.insertRelationship("1063", "襟兄/襟弟 jīn xiōng/jīn dì", "Brother-in-law", "Abang/adik ipar");
        relationDb.insertRelationship("1052", "大伯 dà bó", "Brother-in-law", "Abang ipar");
        relationDb.insertRelationship("1053", "小叔 xiǎo shū", "Brother-in-law", "Adik ipar");
        relationDb.insertRelationship("1054", "大伯/小叔 dà bó/xiǎo shū", "Brother-in-law", "Abang/adik ipar");
        relationDb.insertRelationship("1055", "大姑 dà gū", "Sister-in-law", "Kakak ipar");
        relationDb.insertRelationship("1056", "小姑 xiǎo gū", "Sister-in-law", "Adik ipar");
        relationDb.insertRelationship("1057", "大姑/小姑 dà gū/xiǎo gū", "Sister-in-law", "Kakak/adik ipar");
        relationDb.insertRelationship("1064", "大母 dà mǔ", "Sister-in-law", "Kakak ipar");
        relationDb.insertRelationship("1065", "婶 shěn", "Sister-in-law", "Adik ipar");
        relationDb.insertRelationship("1066", "大母/婶 dà mǔ/shěn", "Sister-in-law", "Kakak/adik ipar");
        // A single row with no elder or younger split. Its Malay value already carries the
        // combined "Abang/adik ipar" wording.
        relationDb.insertRelationship("1067", "姑爷 gū yé", "Brother-in-law", "Abang/adik ipar");
        // Codes 1068 to 1091 reuse the Chinese terms of the first-cousin block but carry "Second
        // cousin" English and "Dua pupu" Malay. As before, only the code separates them from the
        // earlier rows.
        relationDb.insertRelationship("1068", "堂嫂 táng sǎo", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1069", "堂弟妇 táng dì fù", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1070", "堂嫂/堂弟妇 táng sǎo/táng dì fù", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1071", "堂哥 táng gē", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1072", "堂弟 táng dì", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1073", "堂哥/堂弟 táng gē/táng dì", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1074", "堂姐 táng jiě", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1075", "堂妹 táng mèi", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1076", "堂姐/堂妹 táng jiě/táng mèi", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1077", "堂姐夫 táng jiě fū", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1078", "堂妹夫 táng mèi fū", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1079", "堂姐夫/堂妹夫 táng jiě fū/táng mèi fū", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1080", "表嫂 biǎo sǎo", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1081", "表弟妇 biǎo dì fù", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1082", "表嫂/表弟妇 biǎo sǎo/biǎo dì fù", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1083", "表哥 biǎo gē", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1084", "表弟 biǎo dì", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1085", "表哥/表弟 biǎo gē/biǎo dì", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1086", "表姐 biǎo jiě", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1087", "表妹 biǎo mèi", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1088", "表姐/表妹 biǎo jiě/biǎo mèi", "Second cousin", "Dua pupu");
        relationDb.insertRelationship("1089", "表姐夫 biǎo jiě fū", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1090", "表妹夫 biǎo mèi fū", "Second cousin-in-law", "Dua pupu ipar");
        relationDb.insertRelationship("1091", "表姐夫/表妹夫 biǎo jiě fū/biǎo mèi fū", "Second cousin-in-law", "Dua pupu ipar");

        //1st Level Descending (Children Generation)
        relationDb.insertRelationship("1101", "儿子 ér zi", "Son", "Anak ");
        relationDb.insertRelationship("1102", "女儿 nǚ ér", "Daughter", "Anak ");
        relationDb.insertRelationship("1103", "媳妇 xí fù", "Daughter-in-law", "Menantu");
        relationDb.insertRelationship("1104", "女婿 nǚ xù", "Son-in-law", "Menantu");
        relationDb.insertRelationship("1105", "侄子 zhí zi", "Nephew", "Anak saudara");
        relationDb.insertRelationship("1106", "侄女 zhí nǚ", "Niece", "Anak saudara");
        relationDb.insertRelationship("1111", "侄媳妇 zhí xí fù", "Niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1112", "侄女婿 zhí nǚ xù", "Nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1107", "姨甥 yí shēng", "Nephew", "Anak saudara");
        relationDb.insertRelationship("1108", "姨甥女 yí shēng nǚ", "Niece", "Anak saudara");
        relationDb.insertRelationship("1113", "姨甥媳妇 yí shēng xí fù", "Niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1114", "姨甥女婿 yí shēng nǚ xù", "Nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1109", "外甥 wài shēng", "Nephew", "Anak saudara");
        relationDb.insertRelationship("1110", "外甥女 wài shēng nǚ", "Niece", "Anak saudara");
        relationDb.insertRelationship("1115", "外甥媳妇 wài shēng xí fù", "Niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1116", "外甥女婿 wài shēng nǚ xù", "Nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1117", "内侄子 nèi zhí zi", "Nephew", "Anak saudara");
        relationDb.insertRelationship("1118", "内侄女 nèi zhí nǚ", "Niece", "Anak saudara");
        relationDb.insertRelationship("1119", "内侄媳妇 nèi zhí xí fù", "Niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1120", "内侄女婿 nèi zhí nǚ xù", "Nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1121", "内外甥 nèi wài shēng", "Nephew", "Anak saudara");
        relationDb.insertRelationship("1122", "内外甥女 nèi wài shēng nǚ", "Niece", "Anak saudara");
        relationDb.insertRelationship("1123", "内外甥媳妇 nèi wài shēng xí fù", "Niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1124", "内外甥女婿 nèi wài shēng nǚ xù", "Nephew-in-law", "Anak saudara ipar");
        // From 1125 on, the English values gain a "Second" prefix while the Malay values stay the
        // same as for the first nephews and nieces.
        relationDb.insertRelationship("1125", "表侄子 biǎo zhí zi", "Second nephew", "Anak saudara");
        relationDb.insertRelationship("1126", "表侄女 biǎo zhí nǚ", "Second niece", "Anak saudara");
        relationDb.insertRelationship("1127", "表侄媳妇 biǎo zhí xí fù", "Second niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1128", "表侄女婿 biǎo zhí nǚ xù", "Second nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1129", "表外甥 biǎo wài shēng", "Second nephew", "Anak saudara");
        relationDb.insertRelationship("1130", "表外甥女 biǎo wài shēng nǚ", "Second niece", "Anak saudara");
        relationDb.insertRelationship("1131", "表外甥媳妇 biǎo wài shēng xí fù", "Second niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1132", "表外甥女婿 biǎo wài shēng nǚ xù", "Second nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1133", "堂侄子 táng zhí zi", "Second nephew", "Anak saudara");
        relationDb.insertRelationship("1134", "堂侄女 táng zhí nǚ", "Second niece", "Anak saudara");
        relationDb.insertRelationship("1135", "堂侄媳妇 táng zhí xí fù", "Second niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1136", "堂侄女婿 táng zhí nǚ xù", "Second nephew-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1137", "堂外甥 táng wài shēng", "Second nephew", "Anak saudara");
        relationDb.insertRelationship("1138", "堂外甥女 táng wài shēng nǚ", "Second niece", "Anak saudara");
        relationDb.insertRelationship("1139", "堂外甥媳妇 táng wài shēng xí fù", "Second niece-in-law", "Anak saudara ipar");
        relationDb.insertRelationship("1140", "堂外甥女婿 táng wài shēng nǚ xù", "Second nephew-in-law", "Anak saudara ipar");

        //2nd Level Descending (Grandchildren Generation)
        relationDb.insertRelationship("1201", "孙子 sūn zi", "Grandson", "Cucu");
        relationDb.insertRelationship("1202", "孙女 sūn nǚ", "Granddaughter", "Cucu");
        relationDb.insertRelationship("1205", "孙媳妇 sūn xí fù", "Granddaughter-in-law", "Cucu ipar");
        relationDb.insertRelationship("1206", "孙女婿 sūn nǚ xù", "Grandson-in-law", "Cucu ipar");
        relationDb.insertRelationship("1203", "外孙子 wài sūn zi", "Grandson", "Cucu"); //Son of one's daughter !!!!
        relationDb.insertRelationship("1204", "外孙女 wài sūn nǚ", "Granddaughter", "Cucu"); //Daughter of one's daughter !!!!
        relationDb.insertRelationship("1207", "外孙媳妇 wài sūn xí fù", "Granddaughter-in-law", "Cucu ipar");
        relationDb.insertRelationship("1208", "外孙女婿 wài sūn nǚ xù", "Grandson-in-law", "Cucu ipar");

        //3rd Level Descending (Great-grandchildren Generation)
        relationDb.insertRelationship("1301", "曾孙子 zēng sūn zi", "Great-grandson", "Cicit");
        relationDb.insertRelationship("1302", "曾孙女 zēng sūn nǚ", "Great-granddaughter", "Cicit");
        relationDb.insertRelationship("1303", "曾孙媳妇 zēng sūn xí fù", "Great-granddaughter-in-law", "Cicit ipar");
        relationDb.insertRelationship("1304", "曾孙女婿 zēng sūn nǚ xù", "Great-grandson-in-law", "Cicit ipar");
        relationDb.insertRelationship("1305", "曾外孙子 zēng wài sūn zi", "Great-grandson", "Cicit"); //Son of one's daughter !!!!
        relationDb.insertRelationship("1306", "曾外孙女 zēng wài sūn nǚ", "Great-granddaughter", "Cicit"); //Daughter of one's daughter !!!!
        relationDb.insertRelationship("1307", "曾外孙媳妇 zēng wài sūn xí fù", "Great-granddaughter-in-law", "Cicit ipar");
        relationDb.insertRelationship("1308", "曾外孙女婿 zēng wài sūn nǚ xù", "Great-grandson-in-law", "Cicit ipar");

        //1st Level Ascending (Parents Generation)
        relationDb.insertRelationship("4101", "爸爸 bà ba", "Father", "Bapa");
        relationDb.insertRelationship("4102", "妈妈 mā mā", "Mother", "Emak");
        relationDb.insertRelationship("4103", "伯伯 bó bo", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4104", "叔叔 shū shu", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4105", "伯伯/叔叔 bó bo/shū shu", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4106", "伯娘 bó niáng", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4107", "婶婶 shěn shen", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4108", "伯娘/婶婶 bó niáng/shěn shen", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4109", "姑妈 gū mā", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4110", "姑姑 gū gū", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4111", "姑妈/姑姑 gū mā/gū gū", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4112", "姑丈 gū zhàng", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4113", "舅舅 jiù jiu", "Uncle", "Bapa saudara");
        // Rows 411A and 411B repeat every field of 4113 except the code, as do 411C and 411D for
        // 4114 and 411E and 411F for 4118. Only the code can tell these rows apart.
        relationDb.insertRelationship("411A", "舅舅 jiù jiu", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("411B", "舅舅 jiù jiu", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4114", "舅母 jiù mu", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("411C", "舅母 jiù mu", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("411D", "舅母 jiù mu", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4115", "姨妈 yí mā", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4116", "阿姨 ā yí", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4117", "姨妈/阿姨 yí mā/ā yí", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4118", "姨丈 yí zhàng", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("411E", "姨丈 yí zhàng", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("411F", "姨丈 yí zhàng", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4119", "岳父 yuè fù", "Father-in-law", "Bapa mertua");
        relationDb.insertRelationship("4120", "岳母 yuè mǔ", "Mother-in-law", "Ibu mertua");
        relationDb.insertRelationship("4121", "家公 jiā gōng", "Father-in-law", "Bapa mertua");
        relationDb.insertRelationship("4122", "家婆 jiā pó", "Mother-in-law", "Ibu mertua");
        relationDb.insertRelationship("4123", "伯父 bó fù", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4124", "叔父 shú fù", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4125", "伯父/叔父 bó fù/shú fù", "Uncle", "Bapa saudara");
        relationDb.insertRelationship("4126", "姑母 gū mǔ", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4127", "伯母 bó mǔ", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4128", "叔母 shú mǔ", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4129", "伯母/叔母 bó mǔ/shú mǔ", "Aunt", "Ibu saudara");
        relationDb.insertRelationship("4130", "姑父 gū fu", "Uncle", "Bapa saudara");
        // Rows 4131 to 4156 store an empty string as the Malay value. Code that shows or compares
        // the Malay term receives "" for them, not a missing value.
        relationDb.insertRelationship("4131", "伯娘 bó niáng", "Second aunt-in-law", "");
        relationDb.insertRelationship("4132", "婶婶 shěn shen", "Second aunt-in-law", "");
        relationDb.insertRelationship("4133", "伯娘/婶婶 bó niáng/shěn shen", "Second aunt-in-law", "");
        relationDb.insertRelationship("4134", "伯伯 bó bo", "Second uncle", "");
        relationDb.insertRelationship("4135", "叔叔 shū shu", "Second uncle", "");
        relationDb.insertRelationship("4136", "伯伯/叔叔 bó bo/shū shu", "Second uncle", "");
        relationDb.insertRelationship("4137", "姑妈 gū mā", "Second aunt", "");
        relationDb.insertRelationship("4138", "姑姑 gū gū", "Second aunt", "");
        relationDb.insertRelationship("4139", "姑妈/姑姑 gū mā/gū gū", "Second aunt", "");
        relationDb.insertRelationship("4140", "姑丈 gū zhàng", "Second uncle-in-law", "");
        relationDb.insertRelationship("4141", "表伯娘 biǎo bó niáng", "Second aunt-in-law", "");
        relationDb.insertRelationship("4142", "表婶 biǎo shěn", "Second aunt-in-law", "");
        relationDb.insertRelationship("4143", "表伯娘/表婶 biǎo bó niáng/biǎo shěn", "Second aunt-in-law", "");
        relationDb.insertRelationship("4144", "表伯 biǎo bó", "Second uncle", "");
        relationDb.insertRelationship("4145", "表叔 biǎo shū", "Second uncle", "");
        relationDb.insertRelationship("4146", "表伯/表叔 biǎo bó/biǎo shū", "Second uncle", "");
        relationDb.insertRelationship("4147", "表姑妈 biǎo gū mā", "Second aunt", "");
        relationDb.insertRelationship("4148", "表姑姑 biǎo gū gū", "Second aunt", "");
        relationDb.insertRelationship("4149", "表姑妈/表姑姑 biǎo gū mā/biǎo gū gū", "Second aunt", "");
        relationDb.insertRelationship("4150", "表姑丈 biǎo gū zhàng", "Second uncle-in-law", "");
        relationDb.insertRelationship("4151", "表舅妈 biǎo jiù mā", "Second aunt-in-law", "");
        relationDb.insertRelationship("4152", "表舅 biǎo jiù", "Second uncle", "");
        relationDb.insertRelationship("4153", "表姨妈 biǎo yí mā", "Second aunt", "");
        relationDb.insertRelationship("4154", "表阿姨 biǎo ā yí", "Second aunt", "");
        relationDb.insertRelationship("4155", "表姨妈/表阿姨 biǎo yí mā/biǎo ā yí", "Second aunt", "");
        // The Chinese text has two spaces before the pinyin. It is stored exactly as written.
        relationDb.insertRelationship("4156", "表姨丈  biǎo yí zhàng", "Second uncle-in-law", "");

        //2nd Level Ascending (Gradparents Generation)
        relationDb.insertRelationship("4201", "爷爷（祖父） yé yé (zǔ fù)", "Grandfather", "Datuk");
        relationDb.insertRelationship("4202", "奶奶（祖母） nǎi nai (zǔ mǔ)", "Grandmother", "Nenek");
        relationDb.insertRelationship("4203", "外公（外祖父） wài gōng (wài zǔ fù)", "Grandfather", "Datuk");
        relationDb.insertRelationship("4204", "外婆（外祖母） wài pó (wài zǔ mǔ)", "Grandmother", "Nenek");
        relationDb.insertRelationship("4205", "伯公  bó gōng", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4206", "叔公 shū gōng", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4207", "伯公/叔公 bó gōng/shū gōng", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4208", "姑婆 gū pó", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4209", "伯婆 bó pó", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4210", "叔婆 shū pó", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4211", "伯婆/叔婆 bó pó/shū pó", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4212", "姑公 gū gōng", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4213", "祖父 zǔ fù", "Grandfather-in-law", "Datuk");
        relationDb.insertRelationship("4214", "祖母 zǔ mǔ", "Grandmother-in-law", "Nenek");
        // The bracketed prefix, with its bracketed pinyin, is stored literally as part of the
        // text. No code here fills it in or strips it.
        relationDb.insertRelationship("4215", "[排行]姥姥 [pái háng] lǎo lao", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4216", "[排行]姥爷 [pái háng] lǎo yé", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4217", "姑姥姥 gū lǎo lǎo", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4218", "姑姥爷 gū lǎo yé", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4219", "舅姥姥 jiù lǎo lao", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4220", "舅姥爷 jiù lǎo yé", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4221", "姨姥姥 yí lǎo lǎo", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4222", "姨姥爷 yí lǎo yé", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4223", "舅奶奶 jiù nǎi nai", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4224", "舅爷爷 jiù yé yé", "Granduncle", "Datuk saudara");
        relationDb.insertRelationship("4225", "姨奶奶 yí nǎi nai", "Grandaunt", "Nenek saudara");
        relationDb.insertRelationship("4226", "姨爷爷 yí yé yé", "Granduncle", "Datuk saudara");

        //3rd Level Ascending (Great-Gradparents Generation)
        relationDb.insertRelationship("4301", "曾祖父 zēng zǔ fù", "Great-grandfather", "Moyang");
        relationDb.insertRelationship("4302", "曾祖母 zēng zǔ mǔ", "Great-grandmother", "Moyang");
        relationDb.insertRelationship("4303", "曾外祖父 zēng wài zǔ fù", "Great-grandfather", "Moyang");
        relationDb.insertRelationship("4304", "曾外祖母 zēng wài zǔ mǔ", "Great-grandmother", "Moyang");
        relationDb.insertRelationship("4305", "曾祖父 zēng zǔ fù", "Great-grandfather-in-law", "Moyang");
        relationDb.insertRelationship("4306", "曾祖母 zēng zǔ mǔ", "Great-grandmother-in-law", "Moyang");
        // 4307 repeats the text and English of 4302, and 4308 those of 4304. As with the
        // duplicated uncle and aunt rows, a lookup needs the code to single out one of them.
        relationDb.insertRelationship("4307", "曾祖母 zēng zǔ mǔ", "Great-grandmother", "Moyang");
        relationDb.insertRelationship("4308", "曾外祖母 zēng wài zǔ mǔ", "Great-grandmother", "Moyang");

        // Closing once after the last insert means the whole seed shares one open connection.
        // onPostExecute runs only after this returns.
        relationDb.close();
    }

    ///////////////////////////////////////////////////////
    // End of initial relationship data load
    ///////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash layout is set before the count, so it is on screen while the check runs and
        // while any seeding runs in the background.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // app-wide setup
        AppInitializer.initialize(this);

        //hide statusbar and actionbar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // This is the framework action bar, which is null when the theme has none. The null check
        // lets the screen work in both cases.
        ActionBar actionBar = getActionBar();
        if(null != actionBar){
            actionBar.hide();
        }

        //check if the relation data is complete, else insert it
        relationDb.open();

        // The count decides the path. On a first launch it is 0, which is below 274, so seeding
        // runs. Once every row is stored it reaches 274 and seeding is skipped on each later
        // start.
        int dbRlnCount = relationDb.countRelationships();

        // Closed before the loader starts, because insertRelationData opens relationDb again on
        // its own thread.
        relationDb.close();

        // Seeding runs while the table holds fewer than the 274 rows insertRelationData inserts:
        // on first launch, and after a seed that stopped midway, whose rows are kept (their
        // inserts fail on the code) while the missing ones are added.
        if(dbRlnCount < 274){
            // load relation data in the background, then open main activity
            new SplashLoader().execute();
        }
        else{
            // Same navigation as SplashLoader.openMainActivity, but done at once on the main
            // thread. A change to how MainActivity is started has to be made in both places.
            Intent i = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(i);
            // Finishing here, as in the loader, keeps the splash out of the back stack.
            finish();
        }
	}

    //////////////////////////////////////////////////
    // END OF LIFECYCLE OPERATIONS
    //////////////////////////////////////////////////

}

/*
 * Renders a filled-in form as an A4 PDF, optionally appends a score summary, writes the file to
 * the app's external files directory, copies it to Downloads and returns it. exportToPDF walks the
 * form from fieldsets to field groups to fields, and each level draws through one PdfRenderer.
 * That renderer holds the shared drawing state: the open page, its canvas, the page number and the
 * vertical cursor currentY. Each drawText call may close the current page and start the next, so
 * output is drawn strictly in form order. The renderer's constructor opens page 1, and finishPage
 * must close the last page before the document is written.
 */
package com.elbetec.praxis_app.utils;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.core.Res;

import com.elbetec.praxis_app.extform.fields.MetaquestionField;
import com.elbetec.praxis_app.extform.fields.NumberField;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.Form2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import json.FormValues;

import de.elbetec.libs.forms.fields.CaptionField2;
import de.elbetec.libs.forms.fields.CheckboxField2;
import de.elbetec.libs.forms.fields.RadioField2;
import de.elbetec.libs.forms.fields.StringField2;
import de.elbetec.libs.forms.fields.TextField2;

import org.json.JSONObject;

public class PdfExporter {
    /**
     * The name takes the current time as ddMMyy_HHmm, so two exports with the same prefix in the
     * same minute get the same name, and FileOutputStream replaces the earlier file.
     */
    public static File exportToPDF(String prefix, boolean exportScoreValues, Form2 form, Activity context, int study) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmm");
        String dateString = sdf.format(new Date());
        File dir = context.getExternalFilesDir(null);
        String filename = prefix + "_" + dateString + ".pdf";
        File file = new File(dir, filename);

        PdfDocument document = new PdfDocument();

        // 595 x 842 points is A4; with 50-point margins the text area is 495 wide and 742 high.
        PdfRenderer renderer = new PdfRenderer(document, 595, 842, 50, 50, 50, 50, prefix);

        addFormToPdf(renderer, form);

        if (exportScoreValues) {
            FormValues values = Utils.calculateScores(form);
            // Add a section for the score values
            if (study == 7 || study == 8) {
                // Studies 7 and 8 list every score, study 9 shows one verdict text, and any other
                // study number adds nothing after the form.
                StringBuilder scoreBuilder = getScoreStringBuilder(values);
                renderer.drawText(scoreBuilder.toString(), renderer.boldPaint);
            } else if (study == 9) {
                // Check if any value is >= 3
                boolean hasValueGreaterThanThree = false;
                // One score of 3 or more is enough: for scores {a: 1, b: 3} the loop stops at b
                // and the positive text is drawn in red.
                for (String key : values.keys()) {
                    int value = values.getObject(key).asInt();
                    if (value >= 3) {
                        hasValueGreaterThanThree = true;
                        break;
                    }
                }

                // Set text based on condition
                String edinetText;
                TextPaint textPaint = renderer.normalPaint;
                if (hasValueGreaterThanThree) {
                    edinetText = Res.getString("pos_results_study9");
                    textPaint = renderer.redPaint;
                } else {
                    edinetText = Res.getString("neg_results_study9");
                }
                renderer.drawText(edinetText, textPaint);
            }
        }

        // The renderer always leaves one page open, and PdfDocument cannot write while a page is
        // unfinished, so this must run before writeTo.
        renderer.finishPage();

        document.writeTo(new FileOutputStream(file));
        document.close();

        // The returned File stays in the app-specific directory; the Downloads entry is a separate
        // copy.
        Utils.saveToDownloadsWithMediaStore(file, context.getContentResolver(), "application/pdf");

        return file;
    }

    /**
     * Builds one bullet line per score key, with the label looked up as key + "_score". For key
     * "dep" with value 7 the line is "• " + Res.getString("dep_score") + ": 7".
     */
    public static StringBuilder getScoreStringBuilder(FormValues values) {
        StringBuilder scoreBuilder = new StringBuilder("IHRE PUNKTWERTE:\n\n");
        for (String key : values.keys()) {
            scoreBuilder.append("• ").append(Res.getString(key + "_score")).append(": ").append(values.getObject(key).asInt()).append("\n");
        }
        return scoreBuilder;
    }

    /**
     * Every group except the last ends with a page break, so the next fieldset's first group
     * continues on the same page as this fieldset's last group.
     */
    private static void addFieldsetToPdf(PdfRenderer renderer, Fieldset fieldset) {
        for (FieldGroup fg: (List<FieldGroup>) fieldset.groups) {
            boolean lastFieldGroup = fieldset.groups.indexOf(fg) == fieldset.groups.size() - 1;
            addFieldGroupToPdf(renderer, fg, lastFieldGroup);
        }

    }

    private static void addFieldGroupToPdf(PdfRenderer renderer, FieldGroup fg, boolean lastFieldGroup) {
        // The group heading is drawn upper-case in bold, with 10 extra points of space below it.
        renderer.drawText(fg.title.toUpperCase(), renderer.boldPaint, 10);

        for (FormField ff: (List<FormField>) fg.fields) {
            addFieldToPdf(renderer, ff, fg);
        }

        if (!lastFieldGroup) {
            renderer.newPage();
        }
    }


    private static void addFieldToPdf(PdfRenderer renderer, FormField ff, FieldGroup fg) {
        // Skipped fields draw nothing at all, not even the separator line.
        if (ff.disabled || ff.exportDisabled) {
            return;
        }

        if (ff instanceof CaptionField2 || ff instanceof MetaquestionField) {
            // The caption title is left out when it contains the group title, so a heading that
            // was already drawn is not repeated. The check uses the group title before
            // upper-casing.
            if (!ff.title.contains(fg.title)) {
                renderer.drawText(ff.title, renderer.boldPaint);
            }

            if (ff.subtitle != null && !ff.subtitle.equals("")) {
                renderer.drawText(ff.subtitle, renderer.normalPaint);
            }

            Map<String, String> map = ff.properties;
            String copyright = map.get("copyright");
            if (copyright != null) {
                if (!copyright.isEmpty()) {
                    renderer.drawText(copyright, renderer.normalPaint);
                }
            }
        } else if (ff instanceof TextField2 || ff instanceof StringField2 || ff instanceof NumberField) {
            renderer.drawText(ff.title, renderer.boldPaint);

            if (ff.subtitle != null && !ff.subtitle.equals("")) {
                renderer.drawText(ff.subtitle, renderer.normalPaint);
            }

            if (ff.value != null && !ff.value.equals("")) {
                renderer.drawText("* "+ ff.value, renderer.redPaint);
            }
        } else if (ff instanceof RadioField2) {
            renderer.drawText(ff.title, renderer.boldPaint);

            if (ff.subtitle != null && !ff.subtitle.equals("")) {
                renderer.drawText(ff.subtitle, renderer.normalPaint);
            }

            // Options are drawn in the map's iteration order, and an option is marked as chosen
            // when its key equals the field's value.
            for(Map.Entry<String, String> entry : ((RadioField2)ff).options.entrySet()) {
                String val = entry.getKey();
                String title = entry.getValue();

                boolean isSelected = val.equals(ff.value);

                String item = (isSelected ? "⬤ " : "◯ ") + title;
                renderer.drawText(item, isSelected ? renderer.redPaint : renderer.normalPaint);
            }
        } else if (ff instanceof CheckboxField2) {
            renderer.drawText(ff.title, renderer.boldPaint);

            if (ff.subtitle != null && !ff.subtitle.equals("")) {
                renderer.drawText(ff.subtitle, renderer.normalPaint);
            }

            CheckboxField2 cbField = (CheckboxField2)ff;

            for(Map.Entry<String, String> entry : cbField.options.entrySet()) {
                String val = entry.getKey();
                String title = entry.getValue();

                // Here an option counts as chosen when the field's value contains its key, so
                // several options can be marked at once.
                boolean isSelected = cbField.value.contains(val);

                String item = (isSelected ? "■ " : "□ ") + title;
                renderer.drawText(item, isSelected ? renderer.redPaint : renderer.normalPaint);
            }
        }

        // Every field that is not skipped ends with a separator line, including fields of other
        // types, which draw only the line.
        renderer.drawLine();
    }

    private static void addFormToPdf(PdfRenderer renderer, Form2 form) {
        for(Fieldset fieldset: (List<Fieldset>) form.getFieldsets()) {
            addFieldsetToPdf(renderer, fieldset);
        }
    }

    /**
     * Lays out text top to bottom on the pages of one PdfDocument. currentY is the baseline of the
     * next block, and it is reset to marginTop on each new page.
     */
    static class PdfRenderer {
        PdfDocument pdfDocument;

        int pageWidth;
        int pageHeight;
        int marginLeft;
        int marginTop;
        int marginRight;
        int marginBottom;
        float contentWidth;
        float contentHeight;
        float currentY;
        int pageNumber;
        String prefix;
        TextPaint normalPaint;
        TextPaint boldPaint;
        TextPaint italicPaint;
        TextPaint boldItalicPaint;
        TextPaint redPaint;
        PdfDocument.Page page;
        Canvas canvas;

        /**
         * The text is wrapped to contentWidth. A block goes to a new page when its bottom would
         * pass contentHeight + marginTop (742 + 50 = 792). For example, currentY 780 with a height
         * of 20 gives 800, so the block starts at 50 on the next page. A block taller than 742
         * still runs past the bottom edge, and bottomMargin is added without any check.
         */
        public void drawText(String text, TextPaint paint, int bottomMargin) {
            int originalWidth = (int) contentWidth;

            StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, originalWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(false)
                    .build();

            float textHeight = staticLayout.getHeight();

            if (currentY + textHeight > contentHeight + marginTop) {
                newPage();
            }

            canvas.save();
            // The layout draws from its own origin, so the canvas is shifted to the left margin
            // and the cursor.
            canvas.translate(marginLeft, currentY);
            staticLayout.draw(canvas);
            canvas.restore();
            currentY += textHeight;

            if (bottomMargin != 0) {
                currentY += bottomMargin;
            }
        }

        public void drawText(String text, TextPaint paint) {
            drawText(text, paint, 0);
        }

        /**
         * The text area is derived from the margins: 595 - 50 - 50 = 495 wide. The constructor
         * opens page 1 and draws its header, so drawText can be called right away.
         */
        public PdfRenderer(PdfDocument pdfDocument, int pageWidth, int pageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom, String prefix) {
            this.pdfDocument = pdfDocument;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            this.contentWidth = pageWidth - marginLeft - marginRight;
            this.contentHeight = pageHeight - marginTop - marginBottom;
            this.currentY = marginTop;
            this.pageNumber = 1;
            this.prefix = prefix;

            // Initialize TextPaint for normal, bold, and italic text
            this.normalPaint = new TextPaint();
            this.normalPaint.setColor(Color.BLACK);
            this.normalPaint.setTextSize(12);
            this.boldPaint = new TextPaint();
            this.boldPaint.setColor(Color.BLACK);
            this.boldPaint.setTextSize(12);
            this.boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            this.italicPaint = new TextPaint();
            this.italicPaint.setColor(Color.BLACK);
            this.italicPaint.setTextSize(12);
            this.italicPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            this.boldItalicPaint = new TextPaint();
            this.boldItalicPaint.setColor(Color.BLACK);
            this.boldItalicPaint.setTextSize(12);
            this.boldItalicPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            this.redPaint = new TextPaint();
            this.redPaint.setColor(Color.RED);
            this.redPaint.setTextSize(12);
            this.redPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            int pageNumber = 1;

            page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
            canvas = page.getCanvas();

            drawHeader();
        }

        /**
         * The text starts at x = pageWidth - marginRight (545), so it runs into the right margin.
         * Its baseline is 842 - 50 + 20 = 812, inside the bottom margin.
         */
        public void drawFooter() {
            String pageText = "S. " + pageNumber;
            TextPaint paint = new TextPaint();
            paint.setColor(Color.GRAY);
            paint.setTextSize(10);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

            // Calculate the position
            float x = pageWidth - marginRight;
            float y = pageHeight - marginBottom + 20;

            // Draw the footer
            canvas.drawText(pageText, x, y, paint);
        }

        /**
         * The baseline is 20 points above the text area, at y = 30. The time is read again for
         * each page.
         */
        public void drawHeader() {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            String dateString = sdf.format(new Date());

            String headerText = prefix + ", " + dateString;

            Paint paint = new TextPaint();
            paint.setColor(Color.GRAY);
            paint.setTextSize(10);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

            float x = marginLeft;
            float y = marginTop - 20;

            canvas.drawText(headerText, x, y, paint);
        }

        /**
         * Leaves 10 points above and below the line, so currentY grows by 20. No page-end check is
         * made here; the next drawText makes it.
         */
        public void drawLine() {
            // Draw a line
            Paint paint = new Paint();
            paint.setColor(Color.LTGRAY);

            float x1 = marginLeft;
            float y1 = currentY + 10;

            float x2 = pageWidth - marginRight;
            float y2 = currentY + 10;

            canvas.drawLine(x1, y1, x2, y2, paint);
            currentY = y2 + 10;
        }

        /**
         * The footer has to be drawn first, because the page's canvas cannot be used once the page
         * is finished.
         */
        public void finishPage() {
            drawFooter();
            pdfDocument.finishPage(page);
        }

        /**
         * Finishes the current page, then opens the next page with a number one higher, moves the
         * cursor back to the top margin and draws the header again.
         */
        public void newPage() {
            finishPage();

            // Start a new page
            pageNumber++;
            PdfDocument.PageInfo newPageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            page = pdfDocument.startPage(newPageInfo);
            canvas = page.getCanvas();
            currentY = marginTop;

            drawHeader();
        }

    }

    /**
     * Groups fields that have a "score-for" property by that property's value and sums each
     * group's integer values. An empty or null target becomes "_", because groupingBy rejects null
     * keys. Values that fail Integer.parseInt, including null, add nothing, so a group whose
     * values are all non-numeric still gets 0. Example: x="2", x="abc" and ""="4" give x=2 and
     * _=4.
     */
    public static FormValues calculateScores(Form2 form) {
        FormValues values = new FormValues(new JSONObject());

        List<FormField> fields = form.getAllFields();
        Map<String, List<FormField>> scoresFields = fields.stream()
                .filter(f -> f.properties.containsKey("score-for"))
                .collect(Collectors.groupingBy(f -> {
                    String scoreFor = f.properties.get("score-for");

                    if (scoreFor == null || scoreFor.isEmpty()) {
                        scoreFor = "_";
                    }

                    return scoreFor;
                }));

        scoresFields.forEach((key, value) -> {
            // Values that are not integers are skipped
            var flds = value.stream()
                    .filter(f -> {
                        try {
                            Integer.parseInt(f.value);

                            return true;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    })
                    .mapToInt(f -> Integer.parseInt(f.value)).sum();

            values.put(key, flds);
        });

        return values;
    }
}

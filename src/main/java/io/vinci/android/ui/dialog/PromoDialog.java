/*
 * Shows a promo as a full-screen dialog with no title, holding a pager of three pages built from a
 * VinciPromo. Each page inflates a shared frame with a bottom button and places a slide inside it:
 * pages 0 and 2 get a text slide, and page 1 gets a map slide built from the promo's coordinates.
 * The first two buttons advance the pager, and the last opens the promo URL and closes the dialog.
 * Tapping a page outside its slide, or tapping any slide's close icon, dismisses the dialog.
 */
package io.vinci.android.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.viewpager.widget.ViewPager;

import io.vinci.android.R;
import io.vinci.android.api.model.VinciPromo;
import io.vinci.android.imageloader.view.VKImageView;
import io.vinci.android.map.StaticMapBuilder;
import io.vinci.android.ui.view.FixedSpeedViewPager;
import io.vinci.android.ui.widget.PageViewAdapter;

import java.util.Locale;

public class PromoDialog extends AppCompatDialog {

    private FixedSpeedViewPager pager;

    public PromoDialog(Context context, VinciPromo promo) {
        super(context, R.style.FullScreenDialog);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        pager = new FixedSpeedViewPager(context);
        pager.setScrollDurationFactor(2.0);
        pager.setBackgroundColor(0xa0000000);
        // With only three pages, a limit of 5 keeps every page alive once it is built, instead of
        // recreating pages while swiping.
        pager.setOffscreenPageLimit(5);
        pager.setAdapter(new PromoPagerAdapter(promo));
        setContentView(pager);
    }

    private class PromoPagerAdapter extends PageViewAdapter {
        private final VinciPromo promo;

        public PromoPagerAdapter(VinciPromo promo) {
            this.promo = promo;
        }

        /**
         * Builds a text slide for page i. The counter shows i + 1 over 3, so i = 0 shows "1 / 3".
         * Only i = 0 and i = 2 get a picture, matching the two pages that call this method.
         */
        private void addSlide(final int i, final String text, FrameLayout container) {
            final View child = LayoutInflater.from(PromoDialog.this.getContext()).inflate(R.layout.view_sberbank_promo, null);
            // A click listener makes the slide clickable, so taps on it are consumed here and do
            // not fall through to the page root, whose listener dismisses the dialog.
            child.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { }
            });

            child.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoDialog.this.dismiss();
                }
            });

            ((TextView) child.findViewById(R.id.tv_cnt)).setText((i + 1) + " / 3");

            ImageView imageView = child.findViewById(R.id.iv_image);
            if (i == 0) {
                imageView.setImageResource(R.drawable.ic_sberbank_popup_logo);
            } else if (i == 2) {
                imageView.setImageResource(R.drawable.ic_sberbank_popup_picture);
            }

            ((TextView) child.findViewById(R.id.tv_text)).setText(text);
            container.addView(child);
        }

        /**
         * Builds the map slide; lat and lon arrive as strings and are parsed here.
         */
        private void addMapSlide(final int i, final String text, String lat, String lon, FrameLayout container) {
            final View child = LayoutInflater.from(PromoDialog.this.getContext()).inflate(R.layout.view_sberbank_promo_map, null);

            VKImageView mapView = child.findViewById(R.id.iv_map);
            // If either string is null or fails to parse, the exception skips the map image and
            // its click handler. The slide still gets its text, its close button and its consumed
            // clicks.
            try {
                final double la = Double.parseDouble(lat);
                final double lo = Double.parseDouble(lon);
                StaticMapBuilder geo = new StaticMapBuilder();
                geo.setLatitude(la);
                geo.setLongitude(lo);
                mapView.setImageUri(geo.build());
                mapView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints
                            // six decimals, so 10.5 and 20.25 become geo:10.500000,20.250000.
                            String uri = String.format(Locale.ENGLISH, "geo:%f,%f", la, lo);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // Opens the coordinates in whatever app handles geo URIs; if starting
                            // that app fails, the error is swallowed.
                            PromoDialog.this.getContext().startActivity(intent);
                        } catch (Exception ex) {
                        }
                    }
                });
            } catch (Exception e) {
            }

            child.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {  }
            });

            child.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoDialog.this.dismiss();
                }
            });

            ((TextView) child.findViewById(R.id.tv_text)).setText(text);
            container.addView(child);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Each page's slide goes into fl_container inside the inflated page. On pages 0 and 1 the
         * button scrolls smoothly to the next page.
         */
        @Override
        public View createPageView(int i, final ViewPager container) {
            final View child = LayoutInflater.from(PromoDialog.this.getContext()).inflate(R.layout.dialog_sberbank, null);
            FrameLayout flContainer = child.findViewById(R.id.fl_container);

            TextView tvButton = child.findViewById(R.id.tv_button);
            tvButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { }
            });

            if (i == 0) {
                tvButton.setText(promo.getLangs().getBtn1());
                tvButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        container.setCurrentItem(1, true);
                    }
                });
                addSlide(i, promo.getLangs().getLabel1(), flContainer);
            } else if (i == 1) {
                tvButton.setText(promo.getLangs().getBtn2());
                tvButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        container.setCurrentItem(2, true);
                    }
                });
                addMapSlide(i, promo.getLangs().getLabel2(), promo.getOpts().getLatitude(),
                        promo.getOpts().getLongitude(), flContainer);
            } else if (i == 2) {
                tvButton.setText(promo.getLangs().getBtn3());
                tvButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String urlStr = promo.getOpts().getUrl();
                            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
                                urlStr = "http://" + urlStr;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urlStr));
                            // NEW_TASK lets startActivity succeed even when the dialog's context
                            // is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PromoDialog.this.getContext().startActivity(intent);
                        } catch (Exception ex) {
                        }
                        PromoDialog.this.dismiss();
                    }
                });
                addSlide(i, promo.getLangs().getLabel3(), flContainer);
            }

            // Taps on the page root that land outside the button and the slide dismiss the dialog.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoDialog.this.dismiss();
                }
            });
            return child;
        }
    }

}

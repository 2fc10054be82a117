package m

typealias w_2 = androidx.appcompat.widget.AppCompatImageView

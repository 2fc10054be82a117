package g

typealias j_2 = androidx.appcompat.app.AppCompatActivity

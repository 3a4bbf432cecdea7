# Turns on vi key bindings when the terminal asked for Vi mode; leaves the keymap alone otherwise.
[[ $WTFCODE_ZSH_VI == 1 ]] && bindkey -v
